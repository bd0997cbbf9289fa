/*
 * Builds the HTML for a captcha widget and checks a user's answer against a remote service whose
 * base address comes from a system property. getCaptcha only assembles markup pointing at the
 * service. validateCaptcha form-encodes the answer fields and hands them to httpPost, which sends
 * them and returns the reply body. Any failure comes back as an exception message in place of the
 * reply.
 */
package net.fenbeza;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * FenbeZaAPIjava
 * 
 * Provides an easy way to connect with the
 * FenbeZa System in Java.
 * 
 * Note: this is only useful for you if you are
 * having a Java based website.
 *
 */
public class FenbeZaAPI {
	
	/**
	 * Read once per instance from the system property fenbeza.url. Paths are appended with a
	 * leading slash, so the base should not end in one.
	 */
	private final String _fenbezaURL = System.getProperty("fenbeza.url", "http://api.fenbeza.com");
	
	/**
	 * Fetch the complete captcha into a string.
	 * This string must be inserted into a form
	 * in order to ensure correct retrieval
	 * in the remote server.
	 * 
	 * @param captchaId Unique webmaster ID that identifies the type of captcha made by the system.
	 * @param publicKey Key used to get the captcha to be displayed on the screen.
	 * 
	 * @return Returns the complete script and iframe markup that is supposed to be inserted into a form.
	 */
	public String getCaptcha(String captchaId, String publicKey) {
		// Current milliseconds, so the query string differs on every call.
		String dummy = String.valueOf(System.currentTimeMillis());
		String urlGet = _fenbezaURL + "/Get.aspx";
		String urlNoScript = _fenbezaURL + "/NoScript.aspx";
		// One query string, starting with "?", is shared by the script and iframe URLs. Values are
		// inserted exactly as given.
		String data = "?CaptchaId=" + captchaId + "&PublicKey=" + publicKey + "&Dummy=" + dummy;
		
		return 
		// JS Script
		"<script src='" + urlGet + data + "' type='text/javascript'></script>" +
		// NoScript
		"<noscript>" +
			"<iframe src='" + urlNoScript + data + "' width='300' height='110' frameborder='0'></iframe><br />" +
			"Type challenge here: <input type='text' name='fenbeza_response_field' value='' /><br />" +
			"Paste code here: <input type='text' name='fenbeza_challenge_field' value='' />" +
		"</noscript>";
	}
	
	/**
	 * Fetches the result of the captcha entered to the remote server
	 * and validates if this information is correct or not.
	 * 
	 * @param captchaId Unique webmaster ID that identifies the type of captcha made by the system.
	 * @param privateKey Key used to validate the answers. This key should NEVER be shown to the user.
	 * @param challengeValue Value revealed to the user from the CAPTCHA. This value is obtained from the form where the user filled the challenge results.
	 * @param responseValue Answer entered by the user. This value is obtained from the form where the user filled the challenge results.
	 * @param remoteAddress Original IP of the user trying to get validated.
	 * 
	 * @return The response returned by the remote server, or the exception message if the request failed.
	 */
	public String validateCaptcha(String captchaId, String privateKey, String challengeValue, String responseValue, String remoteAddress) {
		try {
			// Construct data
			URL url = new URL(_fenbezaURL + "/Validate.aspx");
		    String data = URLEncoder.encode("CaptchaId", "UTF-8") + "=" + URLEncoder.encode(captchaId, "UTF-8") + "&";
		    data += URLEncoder.encode("PrivateKey", "UTF-8") + "=" + URLEncoder.encode(privateKey, "UTF-8") + "&";
		    data += URLEncoder.encode("ChallengeCode", "UTF-8") + "=" + URLEncoder.encode(challengeValue, "UTF-8") + "&";
		    data += URLEncoder.encode("UserResponse", "UTF-8") + "=" + URLEncoder.encode(responseValue, "UTF-8") + "&";
		    data += URLEncoder.encode("RemoteAddress", "UTF-8") + "=" + URLEncoder.encode(remoteAddress, "UTF-8");
		    
		    return httpPost(url, data);
		} catch (Exception ex) {
			// Errors return as ordinary strings, possibly null, so callers cannot tell them from a
			// server reply by type.
			return ex.getMessage();
		}
	}
	
	private String httpPost(URL url, String data) {
		try {
			// Send data
		    URLConnection conn = url.openConnection();
		    // Must be set before getOutputStream; for HTTP it turns the request into a POST.
		    conn.setDoOutput(true);
		    // The platform default charset is used, but the encoded body is plain ASCII.
		    try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
		    	wr.write(data);
		    	wr.flush();
		    }
	
		    // Get the response
		    String response = "";
		    // Reading the input sends the request. An HTTP error status throws here and is caught
		    // below.
		    try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
		    	String line;
		    	while ((line = rd.readLine()) != null) {
		    	    // readLine drops line breaks, so a reply of "OK" then "yes" becomes "OKyes".
		    	    response += line;
		    	}
		    }
		    return response;
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}
}
