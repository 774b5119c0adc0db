/*
 * Publishes the real service on a free local port over a temporary data directory and drives it
 * through a JAX-WS client, checking the JSON status of each reply. All tests share one directory
 * and one service, so each test uses its own user ids. start can publish a second instance over
 * the same directory to show that state survives a restart. Helpers build a blank seal picture, a
 * small two-page PDF and base64 text.
 */
package app.mibenor.services.qzfw;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.core.sign.X509CertInfos;
import app.core.sign.X509CertPKCS12;

/** 通过JAX-WS客户端调用发布在本机空闲端口的服务 */
class QzfwLocalSignServiceTest {
	static Path home;
	static QzfwLocalSignService service;

	@BeforeAll
	static void publish() throws Exception {
		home = Files.createTempDirectory("qzfw");
		// Must be set before the first instance is built, because the data directory is read
		// during construction.
		System.setProperty("qzfw.home", home.toString());
		service = start();
	}

	static QzfwLocalSignService start() throws Exception {
		// The probed port is released and then bound again by Endpoint.publish.
		String url = "http://localhost:" + freePort() + "/qzfw";
		Endpoint.publish(url, new QzfwLocalSignServiceImpl());
		// Namespace and service name are the JAX-WS defaults for the implementation class in this
		// package.
		return Service.create(new URL(url + "?wsdl"), new QName("http://qzfw.services.mibenor.app/", "QzfwLocalSignServiceImplService"))
				.getPort(QzfwLocalSignService.class);
	}

	@Test
	void registeredUserGetsCertificateIssuedByRoot() throws Exception {
		// A comma in the name checks that the subject attribute is quoted rather than split.
		JsonObject user = json(service.RegisteredUser("u1", "Zhang, San", "110101", "138", "z@example.com"));
		assertEquals("1", user.get("status").getAsString());
		Path crt = home.resolve("u1.der");
		Files.write(crt, decode(user, "cert"));
		// The issued certificate must verify against root.crt from the same directory.
		assertTrue(new X509CertPKCS12().verify(crt.toString(), home.resolve("root.crt").toString()));
		assertEquals("SHA256withRSA", new X509CertPKCS12().readX509CertificateCrt(crt.toString()).getSigAlgName());
		// Registering u1 again fails, and so does an empty idCard.
		assertEquals("0", status(service.RegisteredUser("u1", "Zhang, San", "110101", null, null)));
		assertEquals("0", status(service.RegisteredUser("u2", "Li Si", "", null, null)));
	}

	@Test
	void validityFollowsSetV() {
		// Asserts that the end time lies 60000 ms after the start time once setV(60L) is applied.
		X509CertInfos info = new X509CertInfos();
		info.setV(60L);
		assertEquals(info.getStart().getTime() + 60000, info.getEnd().getTime());
	}

	@Test
	void registeredWTUserNamesOrganisation() throws Exception {
		// An empty orgCode is rejected; a real one must then appear as O in the subject.
		assertEquals("0", status(service.RegisteredWTUser("w1", "Wang Wu", "110102", null, null, "")));
		Files.write(home.resolve("w1.der"), decode(json(service.RegisteredWTUser("w1", "Wang Wu", "110102", null, null, "Org 1")), "cert"));
		assertTrue(new X509CertPKCS12().readX509CertificateCrt(home.resolve("w1.der").toString()).getSubjectX500Principal().getName().contains("O=Org 1"));
	}

	@Test
	void disabledUserCannotSignAcrossRestart() throws Exception {
		service.RegisteredUser("u3", "Zhao Liu", "110103", null, null);
		// A wrong idCard and an unknown user both fail before any flag changes.
		assertEquals("0", status(service.DisableUser("u3", "Zhao Liu", "999")));
		assertEquals("0", status(service.EnableUser("nobody", "Zhao Liu", "110103")));
		assertEquals("1", status(service.DisableUser("u3", "Zhao Liu", "110103")));
		// A fresh instance over the same directory reads the existing user and its disabled flag
		// from the files.
		QzfwLocalSignService restarted = start();
		assertEquals("0", status(restarted.RegisteredUser("u3", "Zhao Liu", "110103", null, null)));
		// Seal application is refused while the user is disabled and works after re-enabling.
		assertEquals("0", status(restarted.SealApplication("u3", "Seal", "1", png())));
		assertEquals("1", status(restarted.EnableUser("u3", "Zhao Liu", "110103")));
		assertEquals("1", status(restarted.SealApplication("u3", "Seal", "1", png())));
	}

	@Test
	void sealSignsDataUntilDisabled() throws Exception {
		String sealId = seal("u4");
		// Plain text bytes are not an image, so the application fails.
		assertEquals("0", status(service.SealApplication("u4", "Seal", "1", base64("not a picture".getBytes()))));
		String src = base64("contract".getBytes());
		JsonObject signed = json(service.SignData("u4", sealId, src, null));
		String signature = signed.get("signData").getAsString(), cert = signed.get("pubCert").getAsString();
		// The original source verifies; a one-letter change gives signStatus 0 while status stays
		// 1.
		assertEquals("1", json(service.VerifyData("u4", cert, 2, src, signature, null)).get("signStatus").getAsString());
		assertEquals("0", json(service.VerifyData("u4", cert, 2, base64("Contract".getBytes()), signature, null)).get("signStatus").getAsString());
		// An unknown signType and non-base64 certificate text fail the call itself.
		assertEquals("0", status(service.VerifyData("u4", cert, 3, src, signature, null)));
		assertEquals("0", status(service.VerifyData("u4", "%%", 1, src, signature, null)));
		service.RegisteredUser("u5", "Other", "110105", null, null);
		// u4's seal cannot be disabled through u5.
		assertEquals("0", status(service.DisableSeal("u5", sealId)));
		assertEquals("1", status(service.DisableSeal("u4", sealId)));
		// Signing stops while the seal is disabled and resumes once it is enabled.
		assertEquals("0", status(service.SignData("u4", sealId, src, null)));
		assertEquals("1", status(service.EnableSeal("u4", sealId)));
		assertEquals("1", status(service.SignData("u4", sealId, src, null)));
	}

	@Test
	void sealedPdfVerifiesUntilChanged() throws Exception {
		String sealId = seal("u6");
		// SealPdfInit stamps the last page, here page 2.
		String pdf = json(service.SealPdfInit("u6", "a.pdf", sealId, pdf())).get("pdfData").getAsString();
		assertSignatures(1, pdf);
		// With keyWord set, the page and coordinates given are ignored and the seal is centred on
		// the keyword on page 1.
		pdf = json(service.SealPdf("u6", "a.pdf", sealId, pdf, 0, 0, 100, 100, 1, "Party A", "agreed", "Beijing", "138", null, null)).get("pdfData").getAsString();
		assertSignatures(2, pdf);
		pdf = json(service.SealPdf("u6", "a.pdf", sealId, pdf, 100, 100, 200, 200, 2, null, null, null, null, null, null)).get("pdfData").getAsString();
		// Incremental saving keeps earlier signatures valid, so the count grows by one each time.
		assertSignatures(3, pdf);
		// The keyword is absent from the PDF, so sealing fails.
		assertEquals("0", status(service.SealPdf("u6", "a.pdf", sealId, pdf, 0, 0, 100, 100, 1, "Party B", null, null, null, null, null)));
		// An unsigned PDF is rejected.
		assertEquals("0", status(service.VerifyPdf("u6", "a.pdf", pdf(), null)));
		byte[] changed = Base64.getDecoder().decode(pdf);
		// Byte 10 lies in the first byte range of every signature, so the first one listed reports
		// invalid.
		changed[10] ^= 1;
		JsonObject verified = json(service.VerifyPdf("u6", "a.pdf", base64(changed), null));
		assertEquals("0", verified.get("status").getAsString());
		assertFalse(verified.getAsJsonArray("signatures").get(0).getAsJsonObject().get("valid").getAsBoolean());
		service.DisableSeal("u6", sealId);
		// Disabling the seal makes SealPdfInit fail as well.
		assertEquals("0", status(service.SealPdfInit("u6", "a.pdf", sealId, pdf())));
	}

	@Test
	void sealedPdfHoldsTimeStamp() throws Exception {
		String sealId = seal("u7"), port = String.valueOf(freePort()), tsa = "http://127.0.0.1:" + port + "/";
		// Nothing listens on the probed port yet, so the time-stamp request fails and sealing
		// returns status 0.
		assertEquals("0", status(service.SealPdf("u7", "t.pdf", sealId, pdf(), 0, 0, 100, 100, 1, null, null, null, null, tsa, null)));
		// Starts a python3 time-stamp stub on that port, run from the working directory.
		Process stub = new ProcessBuilder("python3", "stubs/tsa.py", port).inheritIO().start();
		try {
			String sealed = null;
			// Retries every 200 ms, at most 50 times, until the stub answers and sealing succeeds.
			for (int i = 0; i < 50 && !"1".equals(status(sealed = service.SealPdf("u7", "t.pdf", sealId, pdf(), 0, 0, 100, 100, 1, null, null, null, null, tsa, null))); i++)
				Thread.sleep(200);
			String pdf = json(sealed).get("pdfData").getAsString();
			// The verified signature must report the token's time.
			assertNotNull(json(service.VerifyPdf("u7", "t.pdf", pdf, null)).getAsJsonArray("signatures").get(0).getAsJsonObject().get("timeStamp"));
		} finally {
			stub.destroy();
		}
	}

	static void assertSignatures(int count, String pdf) {
		// Always verifies as u6, since VerifyPdf needs only a registered user; the reply text
		// serves as the failure message.
		JsonObject verified = json(service.VerifyPdf("u6", "a.pdf", pdf, null));
		assertEquals("1", verified.get("status").getAsString(), verified.toString());
		assertEquals(count, verified.getAsJsonArray("signatures").size());
	}

	static String seal(String userId) throws Exception {
		// The registration reply is not checked here.
		service.RegisteredUser(userId, "User " + userId, "1101", null, null);
		return json(service.SealApplication(userId, "Seal " + userId, "1", png())).get("sealId").getAsString();
	}

	static String png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 40x40 all-black image is enough as a seal picture.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", out);
		return base64(out.toByteArray());
	}

	/** 两页PDF 第一页有 Party A */
	static String pdf() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (String text : new String[] {"Party A", "Page 2"}) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
					// Baseline at (100,700) on a default page, where find later locates the
					// keyword.
					content.newLineAtOffset(100, 700);
					content.showText(text);
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return base64(out.toByteArray());
		}
	}

	static JsonObject json(String answer) {
		return JsonParser.parseString(answer).getAsJsonObject();
	}

	static String status(String answer) {
		return json(answer).get("status").getAsString();
	}

	static byte[] decode(JsonObject json, String name) {
		return Base64.getDecoder().decode(json.get(name).getAsString());
	}

	static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, released again when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
