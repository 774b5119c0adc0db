/*
 * Reply to a data signature check: status reports processing, signStatus the check itself.
 */
package app.mibenor.services.qzfw;

/**
 * 验证数据签名的返回
 */
public class ResponseVerifyDataBean {
	String status = "1";
	String message = "success";
	String hashAlg;
	/** "1" 签名正确 "0" 签名错误 */
	String signStatus;

	ResponseVerifyDataBean(String hashAlg, String signStatus) {
		this.hashAlg = hashAlg;
		this.signStatus = signStatus;
	}
}
