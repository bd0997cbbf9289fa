package net.fenbeza;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FenbeZaAPITest {
	
	@Test
	public void getCaptchaGivesMarkupForAForm() {
		String markup = new FenbeZaAPI().getCaptcha("id7", "pub7");
		String query = "?CaptchaId=id7&PublicKey=pub7&Dummy=";
		assertTrue(markup, markup.contains("<script src='http://api.fenbeza.com/Get.aspx" + query));
		assertTrue(markup, markup.contains("<iframe src='http://api.fenbeza.com/NoScript.aspx" + query));
		assertTrue(markup, markup.contains("name='fenbeza_response_field'"));
		assertTrue(markup, markup.contains("name='fenbeza_challenge_field'"));
	}
}
