/*
 * Runs a local signing service published as a SOAP web service: it keeps a root certificate
 * created on first start, issues a certificate per registered user and per seal, and signs raw
 * data and PDFs with seal keys. Every public operation runs its body through answer, which turns a
 * returned bean into JSON with Gson and any exception into a status 0 reply. All state lives in
 * the data directory as name.pfx, name.crt, name.properties and seal PNG files, so it survives
 * restarts and is seen by every instance pointed at that directory. A seal must come from
 * SealApplication before SignData or SealPdf can use it, and both check that the user and the seal
 * are still enabled.
 */
package app.mibenor.services.qzfw;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import app.core.sign.X509CertInfos;
import app.core.sign.X509CertPKCS12;
import sun.security.x509.X500Name;

/**
 * <p>本地签章服务 数据目录(qzfw.home)保存根证书 root.pfx root.crt</p>
 * <p>用户 user-{userId} 印章 seal-{sealId}: .pfx .crt 证书, .properties 记录, 印章图片 .png</p>
 * <p>所有pfx使用同一个密码(qzfw.password)</p>
 */
@WebService(endpointInterface = "app.mibenor.services.qzfw.QzfwLocalSignService")
public class QzfwLocalSignServiceImpl implements QzfwLocalSignService {
	/**
	 * Disabling HTML escaping keeps characters such as <, > and = literal in the JSON, so base64
	 * padding is not written as an escape sequence.
	 */
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final X509CertPKCS12 proxy = new X509CertPKCS12();
	/**
	 * Read once when the instance is built, so the system property must be set before
	 * construction.
	 */
	private final File home = new File(System.getProperty("qzfw.home", "qzfw-data"));
	private final String password = System.getProperty("qzfw.password", "qzfw-password");
	/**
	 * Must stay below home and password: field initializers run in order and infos reads both, so
	 * moving this up would build root paths outside the data directory with a null password.
	 */
	private final X509CertInfos root = infos("root", new X500Name("CN=Qzfw Root"));

	/**
	 * The root is created only when root.pfx is absent, so a restart reuses it and certificates
	 * issued earlier still verify against it.
	 */
	public QzfwLocalSignServiceImpl() throws Exception {
		home.mkdirs();
		if (!new File(root.getIssuePfxPath()).exists()) proxy.createRootCert(root);
	}

	/**
	 * The address comes from qzfw.url, defaulting to localhost port 8080, and is printed once the
	 * endpoint is published.
	 */
	public static void main(String[] args) throws Exception {
		String url = System.getProperty("qzfw.url", "http://localhost:8080/qzfw/QzfwLocalSignService");
		Endpoint.publish(url, new QzfwLocalSignServiceImpl());
		System.out.println(url);
	}

	@Override
	public String RegisteredUser(String userId, String userName, String idCard, String phone, String email) {
		// A null orgCode gives a certificate subject with CN only.
		return answer(() -> register(userId, userName, idCard, phone, email, null));
	}

	@Override
	public String RegisteredWTUser(String userId, String userName, String idCard, String phone, String email, String orgCode) {
		return answer(() -> {
			// An empty orgCode is rejected here, so every certificate issued on this path carries
			// an O.
			require("orgCode", orgCode);
			return register(userId, userName, idCard, phone, email, orgCode);
		});
	}

	@Override
	public String DisableUser(String userId, String userName, String idCard) {
		return enableUser(userId, userName, idCard, false);
	}

	@Override
	public String EnableUser(String userId, String userName, String idCard) {
		return enableUser(userId, userName, idCard, true);
	}

	@Override
	public String SealApplication(String userId, String sealName, String sealType, String sealData) {
		return answer(() -> {
			require("userId", userId, "sealName", sealName, "sealData", sealData);
			// The user must be registered and enabled; otherwise status 0 comes back before any
			// seal file is written.
			enabled(user(userId), "user");
			// ImageIO.read returns null instead of throwing for bytes it does not recognise as an
			// image, hence the check below.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(decode(sealData)));
			if (image == null) throw new IllegalArgumentException("sealData is not a picture");
			// 32 hex characters, used in every file name belonging to this seal.
			String sealId = UUID.randomUUID().toString().replace("-", "");
			issue("seal-" + sealId, sealName, null);
			// The picture is re-encoded as PNG whatever its input format, because SealPdf always
			// reads seal-{sealId}.png.
			ImageIO.write(image, "png", new File(home, "seal-" + sealId + ".png"));
			// Written last; the stored userId ties the seal to its owner, and seal() rejects any
			// other user for this sealId.
			save("seal-" + sealId, record("userId", userId, "sealName", sealName, "sealType", sealType));
			return new ResponseSealApplicationBean(sealId);
		});
	}

	@Override
	public String DisableSeal(String userId, String sealId) {
		// Only ownership of the seal is checked, not the user's own enabled flag; the reply is a
		// RegisteredUserBean whose null cert Gson leaves out.
		return answer(() -> enable(userId, "seal-" + sealId, seal(userId, sealId), false));
	}

	@Override
	public String EnableSeal(String userId, String sealId) {
		return answer(() -> enable(userId, "seal-" + sealId, seal(userId, sealId), true));
	}

	@Override
	public String SealPdfInit(String userId, String sealName, String sealId, String sealData) {
		return answer(() -> {
			// The PDF is decoded here only to measure its last page; SealPdf decodes it again.
			try (PDDocument doc = Loader.loadPDF(decode(sealData))) {
				int page = doc.getNumberOfPages();
				PDRectangle box = doc.getPage(page - 1).getMediaBox();
				// Places a 120-unit square whose lower-right corner sits 50 units in from the
				// right and bottom edges, e.g. a 612x792 page gives x=562, y=50 and the box
				// (442,50)-(562,170).
				float x = box.getUpperRightX() - 50, y = box.getLowerLeftY() + 50;
				// SealPdf already returns a JSON string, which answer passes through unchanged, so
				// a failure inside SealPdf still arrives as its own status 0 reply.
				return SealPdf(userId, sealName, sealId, sealData, x - 120, y, x, y + 120, page, null, null, null, null, null, null);
			}
		});
	}

	/**
	 * The box runs from (posX1,posY1) to (posX2,posY2) in PDF units with y counted up from the
	 * page bottom, and page is 1-based; a non-empty keyWord replaces page and position so the
	 * same-sized box is centred on the keyword's first occurrence.
	 */
	@Override
	public String SealPdf(String userId, String sealName, String sealId, String sealData, float posX1, float posY1,
			float posX2, float posY2, int page, String keyWord, String reason, String location, String contact,
			String tsaUrl, String extra) {
		return answer(() -> {
			// User and seal must both be enabled before the PDF is touched.
			X509CertInfos seal = signer(userId, sealId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (PDDocument doc = Loader.loadPDF(decode(sealData)); SignatureOptions options = new SignatureOptions()) {
				float width = posX2 - posX1, height = posY2 - posY1;
				// Layout {1-based page, left x, bottom y}; find returns the same layout holding
				// the keyword centre instead of a corner.
				float[] at = {page, posX1, posY1};
				if (!empty(keyWord)) {
					at = find(doc, keyWord);
					// Subtracting half the box turns the centre into the lower-left corner, e.g.
					// centre (150,705) with a 100x100 box gives (100,655).
					at[1] -= width / 2;
					at[2] -= height / 2;
				}
				PDVisibleSignDesigner designer = new PDVisibleSignDesigner(doc, ImageIO.read(new File(home, "seal-" + sealId + ".png")), (int) at[0]);
				// The designer counts y down from the top edge and wants the box top, so the
				// bottom-up y is converted: page height 792, bottom 50 and height 120 give yAxis
				// 622.
				designer.xAxis(at[1]).yAxis(designer.getPageHeight() - at[2] - height).width(width).height(height);
				PDVisibleSigProperties properties = new PDVisibleSigProperties().page((int) at[0]).visualSignEnabled(true).setPdVisibleSignature(designer);
				properties.buildSignature();
				options.setVisualSignature(properties.getVisibleSignature());
				// SignatureOptions takes a 0-based page index, while the designer and properties
				// above take the 1-based page number.
				options.setPage((int) at[0] - 1);
				PDSignature signature = new PDSignature();
				signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
				// With a detached signature, cms signs the bytes PDFBox hands it and the PDF
				// stores only the resulting CMS blob.
				signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
				signature.setReason(reason);
				signature.setLocation(location);
				signature.setContactInfo(contact);
				// Server time at signing, later reported by VerifyPdf as signTime.
				signature.setSignDate(Calendar.getInstance());
				// The lambda runs inside saveIncremental, when PDFBox streams the bytes outside
				// the signature contents into cms.
				doc.addSignature(signature, content -> cms(seal, content, tsaUrl), options);
				// Incremental saving appends to the loaded bytes rather than rewriting them, so
				// signatures already in the PDF keep verifying.
				doc.saveIncremental(out);
			}
			return new ResponseSealPdfBean(sealName, base64(out.toByteArray()));
		});
	}

	@Override
	public String VerifyPdf(String userId, String pdfName, String pdfFile, String extra) {
		return answer(() -> {
			// The caller must be registered but need not be enabled.
			user(userId);
			byte[] pdf = decode(pdfFile);
			// Every signature is judged against the root currently in the data directory, so
			// certificates issued by another root fail.
			PublicKey rootKey = proxy.readX509CertificateCrt(root.getIssueCrtPath()).getPublicKey();
			ResponseVerifyPdfBean bean = new ResponseVerifyPdfBean(pdfName);
			try (PDDocument doc = Loader.loadPDF(pdf)) {
				if (doc.getSignatureDictionaries().isEmpty()) throw new IllegalArgumentException("no signature");
				for (PDSignature signature : doc.getSignatureDictionaries()) {
					// getSignedContent cuts the bytes covered by the signature's ByteRange out of
					// the original PDF; the detached CMS is checked against them.
					CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)), new ByteArrayInputStream(signature.getContents()));
					// Signatures made by cms hold a single signer, and only the first signer is
					// read.
					SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
					// The signer certificate is looked up among the certificates embedded in the
					// CMS by the signer identifier, which works because cms embeds the seal
					// certificate.
					X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
							(X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next());
					ResponseVerifyPdfBean.SignInfo info = new ResponseVerifyPdfBean.SignInfo();
					info.signer = cert.getSubjectX500Principal().getName();
					info.signTime = signature.getSignDate().toInstant().toString();
					// True only when the certificate chains to the root and the CMS signature
					// matches the content.
					info.valid = valid(signer, cert, rootKey);
					// A time stamp, when present, is the unsigned attribute added by timeStamp;
					// only its generation time is read.
					Attribute token = signer.getUnsignedAttributes() == null ? null
							: signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
					if (token != null) info.timeStamp = new TimeStampToken(ContentInfo.getInstance(token.getAttrValues().getObjectAt(0)))
							.getTimeStampInfo().getGenTime().toInstant().toString();
					bean.signatures.add(info);
					// One bad signature makes the whole reply status 0, but the loop goes on, so
					// every signature is listed and message names the last bad one, counted from
					// 1.
					if (!info.valid) {
						bean.status = "0";
						bean.message = "signature " + bean.signatures.size() + " is not valid";
					}
				}
			}
			return bean;
		});
	}

	@Override
	public String SignData(String userId, String pfxName, String sourceData, String extra) {
		return answer(() -> {
			// pfxName is used as a sealId, so signing needs an enabled user and an enabled seal
			// owned by that user.
			X509CertInfos seal = signer(userId, pfxName);
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(proxy.readPrivateKey(seal.getIssuePfxPath(), password.toCharArray(), seal.getIssueAlias()));
			signature.update(decode(sourceData));
			JsonObject json = json("1", "success");
			json.addProperty("signData", base64(signature.sign()));
			// The seal's .crt file as stored, which VerifyData parses back with
			// CertificateFactory.
			json.addProperty("pubCert", base64(Files.readAllBytes(Path.of(seal.getIssueCrtPath()))));
			// 2 is the code VerifyData maps to SHA256.
			json.addProperty("signType", 2);
			json.addProperty("hashAlg", "SHA256");
			// Gson writes a JsonObject result as it stands: status, message and these four fields.
			return json;
		});
	}

	@Override
	public String VerifyData(String userId, String pubCert, int signType, String srcData, String signData, String extra) {
		return answer(() -> {
			user(userId);
			// 1 selects SHA1withRSA and 2 SHA256withRSA; anything else, e.g. 3, ends in status 0.
			String hashAlg = signType == 1 ? "SHA1" : signType == 2 ? "SHA256" : null;
			if (hashAlg == null) throw new IllegalArgumentException("signType not supported: " + signType);
			Signature signature = Signature.getInstance(hashAlg + "withRSA");
			// The key comes from the supplied certificate, not from the data directory; base64
			// that cannot be decoded, such as %%, throws and gives status 0.
			signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decode(pubCert))));
			signature.update(decode(srcData));
			// A wrong but well-formed signature gives signStatus 0 with status 1; status 0 means
			// the inputs could not be processed.
			return new ResponseVerifyDataBean(hashAlg, signature.verify(decode(signData)) ? "1" : "0");
		});
	}

	/** 注册用户 签发用户证书 orgCode不为空时作为证书的O */
	private RegisteredUserBean register(String userId, String userName, String idCard, String phone, String email, String orgCode) throws Exception {
		require("userId", userId, "userName", userName, "idCard", idCard);
		// A user counts as registered once its properties file exists; the certificate is issued
		// before that file is written.
		if (load("user-" + userId) != null) throw new IllegalArgumentException("userId already registered: " + userId);
		String cert = issue("user-" + userId, userName, orgCode);
		// Null optional fields are stored as empty strings.
		save("user-" + userId, record("userName", userName, "idCard", idCard, "phone", phone, "email", email, "orgCode", orgCode));
		return new RegisteredUserBean(userId, cert);
	}

	/**
	 * Both userName and idCard must equal the stored values before the flag changes; an unknown
	 * userId already fails inside user().
	 */
	private String enableUser(String userId, String userName, String idCard, boolean enabled) {
		return answer(() -> {
			Properties user = user(userId);
			if (!user.getProperty("userName").equals(userName) || !user.getProperty("idCard").equals(idCard))
				throw new IllegalArgumentException("userName or idCard does not match");
			return enable(userId, "user-" + userId, user, enabled);
		});
	}

	/**
	 * The whole record is rewritten with the new flag, keeping the other properties; the reply
	 * carries no certificate.
	 */
	private RegisteredUserBean enable(String userId, String name, Properties record, boolean enabled) throws IOException {
		record.setProperty("enabled", String.valueOf(enabled));
		save(name, record);
		return new RegisteredUserBean(userId, null);
	}

	/** 证书信息 pfx crt 以name命名保存在数据目录 */
	private X509CertInfos infos(String name, X500Name subject) {
		X509CertInfos info = new X509CertInfos();
		// The subject may be null when only paths, alias and password are needed, as in signer.
		info.setIssue(subject);
		// The pfx alias equals the file name, and readPrivateKey later looks the key up by it.
		info.setIssueAlias(name);
		info.setIssuePassword(password);
		info.setIssuePfxPath(new File(home, name + ".pfx").getPath());
		info.setIssueCrtPath(new File(home, name + ".crt").getPath());
		return info;
	}

	/** 根证书签发证书 CN=cn O=o, 返回base64 DER证书 */
	private String issue(String name, String cn, String o) throws Exception {
		// Quoting keeps separator characters inside one attribute, so a userName containing a
		// comma stays a single CN instead of being split.
		X509CertInfos info = infos(name, new X500Name("CN=" + quote(cn) + (o == null ? "" : ", O=" + quote(o))));
		// Writes name.pfx and name.crt, signed by root; the crt file is then read back and
		// returned as base64.
		proxy.createIssueCert(root, info);
		return base64(Files.readAllBytes(Path.of(info.getIssueCrtPath())));
	}

	private static String quote(String value) {
		// Backslashes are doubled before quotes are escaped, otherwise the backslash added for
		// each quote would be doubled too; a"b becomes "a\"b".
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	/** 已注册用户的记录 */
	private Properties user(String userId) throws IOException {
		// An unregistered user becomes an error, so callers can use the record directly.
		Properties user = load("user-" + userId);
		if (user == null) throw new IllegalArgumentException("user not registered: " + userId);
		return user;
	}

	/** 用户的印章记录 */
	private Properties seal(String userId, String sealId) throws IOException {
		Properties seal = load("seal-" + sealId);
		// A missing seal and a seal belonging to another user give the same error.
		if (seal == null || !seal.getProperty("userId").equals(userId)) throw new IllegalArgumentException("seal not found: " + sealId);
		return seal;
	}

	/** 签名前检查 用户和印章都已启用, 返回印章证书信息 */
	private X509CertInfos signer(String userId, String sealId) throws IOException {
		// The user is checked before the seal, so a disabled user is reported even when the seal
		// is disabled too.
		enabled(user(userId), "user");
		enabled(seal(userId, sealId), "seal");
		// Signing needs only the file paths and alias, so no subject is set.
		return infos("seal-" + sealId, null);
	}

	private static void enabled(Properties record, String what) {
		// A missing flag parses as false, so a record without enabled counts as disabled.
		if (!Boolean.parseBoolean(record.getProperty("enabled"))) throw new IllegalStateException(what + " disabled");
	}

	private static Properties record(String... pairs) {
		Properties record = new Properties();
		// Arguments alternate key and value; null values become empty strings because Properties
		// rejects null.
		for (int i = 0; i < pairs.length; i += 2) record.setProperty(pairs[i], Objects.toString(pairs[i + 1], ""));
		// Set after the pairs, so new records always start enabled.
		record.setProperty("enabled", "true");
		return record;
	}

	private Properties load(String name) throws IOException {
		File file = new File(home, name + ".properties");
		// Null means no such user or seal; callers test for it instead of catching an exception.
		if (!file.exists()) return null;
		Properties record = new Properties();
		// UTF-8 is used both here and in save, and the Reader and Writer forms of Properties keep
		// non-ASCII names unescaped, so they round-trip.
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			record.load(reader);
		}
		return record;
	}

	private void save(String name, Properties record) throws IOException {
		// Overwrites the whole file on every call.
		try (Writer writer = new FileWriter(new File(home, name + ".properties"), StandardCharsets.UTF_8)) {
			record.store(writer, null);
		}
	}

	/** 关键字第一次出现的页码(从1开始)和中心坐标 */
	private static float[] find(PDDocument doc, String keyWord) throws IOException {
		// An array because the anonymous class cannot assign locals; at[0] stays 0 until a match,
		// which also serves as the not-found test below.
		float[] at = new float[3];
		new PDFTextStripper() {
			@Override
			protected void writeString(String text, List<TextPosition> positions) {
				// Each call sees one run of text, so the keyword must lie within a single run.
				int i = text.indexOf(keyWord);
				// After the first match every later run is ignored.
				if (at[0] > 0 || i < 0) return;
				// Index i of positions is taken as the glyph for index i of text, so the keyword
				// spans i to i+length-1.
				TextPosition first = positions.get(i), last = positions.get(i + keyWord.length() - 1);
				at[0] = getCurrentPageNo();
				// Horizontal centre between the first glyph's left edge and the last glyph's right
				// edge.
				at[1] = (first.getXDirAdj() + last.getXDirAdj() + last.getWidthDirAdj()) / 2;
				// YDirAdj counts down from the top, so pageHeight minus it is the baseline in
				// bottom-up units and half the glyph height moves to the middle: text with
				// baseline 700 on a 792-high page gives 700 plus half its height.
				at[2] = first.getPageHeight() - first.getYDirAdj() + first.getHeightDir() / 2;
			}
		}.getText(doc);
		if (at[0] == 0) throw new IllegalArgumentException("keyWord not found: " + keyWord);
		return at;
	}

	/** 分离式CMS签名 adbe.pkcs7.detached, tsaUrl不为空时加RFC 3161时间戳 */
	private byte[] cms(X509CertInfos seal, InputStream content, String tsaUrl) throws IOException {
		// SignatureInterface.sign may only throw IOException, so every failure is wrapped below.
		try {
			X509Certificate cert = proxy.readX509CertificateCrt(seal.getIssueCrtPath());
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// SHA256withRSA with the seal's private key, read from its pfx with the shared
			// password and the seal's alias.
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(
					new JcaContentSignerBuilder("SHA256withRSA").build(proxy.readPrivateKey(seal.getIssuePfxPath(), password.toCharArray(), seal.getIssueAlias())), cert));
			// The seal certificate must be embedded for VerifyPdf to match the signer; the root
			// certificate is added alongside.
			generator.addCertificates(new JcaCertStore(List.of(cert, proxy.readX509CertificateCrt(root.getIssueCrtPath()))));
			// false keeps the content out of the CMS, so only the signature travels in the PDF.
			CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false);
			// Without tsaUrl no time stamp is added; with one, any TSA failure aborts the signing.
			return (empty(tsaUrl) ? signed : timeStamp(signed, tsaUrl)).getEncoded();
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static CMSSignedData timeStamp(CMSSignedData signed, String tsaUrl) throws Exception {
		// Only the first signer is stamped; cms adds exactly one.
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Asks the TSA to include its certificate in the token.
		generator.setCertReq(true);
		// The imprint is the SHA-256 of the signature value, not of the document, and the nonce is
		// the current nanoTime.
		TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256,
				MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), BigInteger.valueOf(System.nanoTime()));
		HttpURLConnection http = (HttpURLConnection) new URL(tsaUrl).openConnection();
		http.setDoOutput(true);
		// The body is the DER-encoded request, posted over HTTP.
		http.setRequestProperty("Content-Type", "application/timestamp-query");
		http.getOutputStream().write(request.getEncoded());
		TimeStampResponse response = new TimeStampResponse(http.getInputStream());
		// Throws unless the response answers this request, matching imprint and nonce.
		response.validate(request);
		// A rejection without a token becomes an error carrying the TSA's status text.
		if (response.getTimeStampToken() == null) throw new IOException("time-stamp refused: " + response.getStatusString());
		Attribute token = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(response.getTimeStampToken().toCMSSignedData().toASN1Structure()));
		// replaceUnsignedAttributes swaps the signer's whole unsigned set for this one token.
		signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(token));
		// Bouncy Castle CMS objects are immutable, so a new CMSSignedData is built around the
		// stamped signer.
		return CMSSignedData.replaceSigners(signed, new SignerInformationStore(signer));
	}

	/** 签名与内容相符 证书由根证书签发 */
	private static boolean valid(SignerInformation signer, X509Certificate cert, PublicKey rootKey) {
		try {
			// Checked first: a certificate not signed by rootKey throws, making the signature
			// invalid even when the CMS itself is intact.
			cert.verify(rootKey);
			return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		} catch (Exception e) {
			// Any exception, such as altered content or a malformed certificate, counts as invalid
			// instead of failing the whole verification.
			return false;
		}
	}

	/** 返回JSON, 失败时 status 0 和原因 */
	private String answer(Callable<Object> job) {
		try {
			Object result = job.call();
			// Strings are returned as-is so an operation that already produced JSON, like SealPdf
			// called from SealPdfInit, is not encoded twice.
			return result instanceof String ? (String) result : gson.toJson(result);
		} catch (Exception e) {
			// Exceptions without a message, e.g. a NullPointerException, fall back to toString so
			// message is never null.
			return json("0", e.getMessage() == null ? e.toString() : e.getMessage()).toString();
		}
	}

	private static JsonObject json(String status, String message) {
		JsonObject json = new JsonObject();
		json.addProperty("status", status);
		json.addProperty("message", message);
		return json;
	}

	private static void require(String... pairs) {
		// Arguments alternate field name and value; the first empty value stops with that field's
		// name.
		for (int i = 0; i < pairs.length; i += 2)
			if (empty(pairs[i + 1])) throw new IllegalArgumentException(pairs[i] + " is required");
	}

	private static boolean empty(String value) {
		// Null and empty count as missing; whitespace does not.
		return value == null || value.isEmpty();
	}

	private static byte[] decode(String base64) {
		// The basic decoder throws IllegalArgumentException on characters outside the base64
		// alphabet, line breaks included.
		return Base64.getDecoder().decode(base64);
	}

	private static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
