/*
 * Reply to PDF sealing; Gson writes these fields as the JSON from SealPdf and SealPdfInit.
 */
package app.mibenor.services.qzfw;

/**
 * PDF印章的返回
 */
public class ResponseSealPdfBean {
	String status = "1";
	String message = "success";
	String sealName;
	/** base64 盖章后的PDF */
	String pdfData;

	ResponseSealPdfBean(String sealName, String pdfData) {
		this.sealName = sealName;
		this.pdfData = pdfData;
	}
}
