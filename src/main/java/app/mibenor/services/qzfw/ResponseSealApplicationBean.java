/*
 * Reply carrying a new seal's id, with status and message preset to success.
 */
package app.mibenor.services.qzfw;

/**
 * 申请公章的返回
 */
public class ResponseSealApplicationBean {
	String status = "1";
	String message = "success";
	String sealId;

	ResponseSealApplicationBean(String sealId) {
		this.sealId = sealId;
	}
}
