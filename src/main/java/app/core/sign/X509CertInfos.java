/*
 * Holds the issuer name, key-store paths, alias, password and validity window used to build one
 * certificate. The window starts when the object is created and ends v seconds later, and setV
 * moves only the end.
 */
package app.core.sign;

import java.util.Date;

import sun.security.x509.X500Name;

/**
 * 签名信息,签名时间等信息
 */
public class X509CertInfos {
	private TimeStamp ts = new TimeStamp();
	/**
	 * 31536000 seconds is 365 days of 86400 seconds each.
	 */
	private Long v = 31536000L;//默认1年
	private X500Name issue = null;
	private String issuePfxPath = null;
	private String issueCrtPath = null;
	private String issueAlias = null;
	private String issuePassword = null;
	private Date start = ts.getTSDate();
	/**
	 * Field initialisers run in order, so ts exists before start and end read it, and end uses the
	 * default v.
	 */
	private Date end = ts.getTSDate(v);
	
	public X500Name getIssue() {
		return issue;
	}
	public void setIssue(X500Name issue) {
		this.issue = issue;
	}
	public String getIssuePfxPath() {
		return issuePfxPath;
	}
	public void setIssuePfxPath(String issuePfxPath) {
		this.issuePfxPath = issuePfxPath;
	}
	public String getIssueCrtPath() {
		return issueCrtPath;
	}
	public void setIssueCrtPath(String issueCrtPath) {
		this.issueCrtPath = issueCrtPath;
	}
	public String getIssueAlias() {
		return issueAlias;
	}
	public void setIssueAlias(String issueAlias) {
		this.issueAlias = issueAlias;
	}
	public String getIssuePassword() {
		return issuePassword;
	}
	public void setIssuePassword(String issuePassword) {
		this.issuePassword = issuePassword;
	}
	public Long getV() {
		return v;
	}
	public void setV(Long v) {
		this.v = v;
		this.end = ts.getTSDate(v);
	}
	public Date getStart() {
		return start;
	}
	public Date getEnd() {
		return end;
	}

}
