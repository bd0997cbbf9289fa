/*
 * Runs FenbeZaAPI against one local CaptchaServer that all tests share. The server's address is
 * set as the fenbeza.url system property before any test builds a FenbeZaAPI, so a test that
 * changes that property must restore it for the others.
 */
package net.fenbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.URL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.CaptchaServer;

public class FenbeZaAPITest {
	
	private static HttpServer _server;
	private static String _url;
	
	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which the next line reads back.
		_server = CaptchaServer.start(0, "id7", "pub7", "priv7");
		_url = "http://127.0.0.1:" + _server.getAddress().getPort();
		System.setProperty("fenbeza.url", _url);
	}
	
	@AfterClass
	public static void stopServer() {
		_server.stop(0);
	}
	
	@Test
	public void getCaptchaGivesMarkupForAForm() {
		String markup = new FenbeZaAPI().getCaptcha("id7", "pub7");
		String query = "?CaptchaId=id7&PublicKey=pub7&Dummy=";
		assertTrue(markup, markup.contains("<script src='" + _url + "/Get.aspx" + query));
		assertTrue(markup, markup.contains("<iframe src='" + _url + "/NoScript.aspx" + query));
		assertTrue(markup, markup.contains("name='fenbeza_response_field'"));
		assertTrue(markup, markup.contains("name='fenbeza_challenge_field'"));
	}
	
	@Test
	public void validateCaptchaChecksTheAnswer() throws IOException {
		FenbeZaAPI api = new FenbeZaAPI();
		String[] page = challenge(api);
		assertEquals("true", api.validateCaptcha("id7", "priv7", page[3], page[1], "127.0.0.1"));
		page = challenge(api);
		assertEquals("false", api.validateCaptcha("id7", "priv7", page[3], page[1] + "x", "127.0.0.1"));
	}
	
	@Test
	public void validateCaptchaReturnsAMessageInsteadOfThrowing() {
		// Nothing should listen on port 1, so connecting fails and the error comes back as the
		// returned text.
		System.setProperty("fenbeza.url", "http://127.0.0.1:1");
		try {
			assertTrue(new FenbeZaAPI().validateCaptcha("id7", "priv7", "c", "r", "127.0.0.1").contains("Connection refused"));
		} finally {
			System.setProperty("fenbeza.url", _url);
		}
		assertTrue(new FenbeZaAPI().validateCaptcha("id7", "priv7", null, "r", "127.0.0.1").contains("null"));
	}
	
	// The iframe's page, as a browser gets it: [1] the challenge, [3] its code.
	private static String[] challenge(FenbeZaAPI api) throws IOException {
		String src = api.getCaptcha("id7", "pub7").split("<iframe src='")[1].split("'")[0];
		// For "Type challenge: <b>482913</b><br />Paste code: <b>9f3a</b>" the split gives the
		// label, 482913, the line break with the next label, then 9f3a.
		return new String(new URL(src).openStream().readAllBytes()).split("</?b>");
	}
}
