/*
 * Reply to PDF verification; VerifyPdf switches status to 0 when any listed signature fails.
 */
package app.mibenor.services.qzfw;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证PDF签章的返回, 每个签名一项
 */
public class ResponseVerifyPdfBean {
	String status = "1";
	String message = "success";
	String pdfName;
	List<SignInfo> signatures = new ArrayList<>();

	ResponseVerifyPdfBean(String pdfName) {
		this.pdfName = pdfName;
	}

	/**
	 * One entry per signature; valid means a root-issued certificate and an intact signature.
	 */
	static class SignInfo {
		String signer;
		String signTime;
		boolean valid;
		/** 时间戳的时间, 没有时间戳时为空 */
		String timeStamp;
	}
}
