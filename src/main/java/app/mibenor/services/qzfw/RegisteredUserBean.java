/*
 * Reply for registration and for enabling or disabling users and seals; Gson writes its fields
 * directly.
 */
package app.mibenor.services.qzfw;

/**
 * 用户注册, 用户和印章启用禁用的返回
 */
public class RegisteredUserBean {
	String status = "1";
	String message = "success";
	String userId;
	/** base64 DER 用户证书 */
	String cert;

	RegisteredUserBean(String userId, String cert) {
		this.userId = userId;
		this.cert = cert;
	}
}
