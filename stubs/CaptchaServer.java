// A stand-in for the remote captcha server, on 127.0.0.1 only.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class CaptchaServer {
	
	private static final SecureRandom _random = new SecureRandom();
	
	/**
	 * Starts the stand-in for one account on 127.0.0.1 (port 0: any free one) and returns it.
	 */
	public static HttpServer start(int port, String captchaId, String publicKey, String privateKey) throws IOException {
		Map<String, String> challenges = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String[][] pages = {
			{"/NoScript.aspx", "text/html", "Type challenge: <b>%s</b><br />Paste code: <b>%s</b>"},
			{"/Get.aspx", "text/javascript", "document.write(\"Type challenge: <b>%s</b> <input name='fenbeza_response_field' />"
				+ "<input type='hidden' name='fenbeza_challenge_field' value='%s' />\");"}};
		for (String[] page : pages) {
			server.createContext(page[0], ex -> {
				Map<String, String> query = form(ex.getRequestURI().getRawQuery());
				if (!captchaId.equals(query.get("CaptchaId")) || !publicKey.equals(query.get("PublicKey"))) {
					answer(ex, 403, "text/plain", "Unknown captcha");
					return;
				}
				String challenge = String.valueOf(100000 + _random.nextInt(900000)), code = Long.toHexString(_random.nextLong());
				challenges.put(code, challenge);
				answer(ex, 200, page[1], String.format(page[2], challenge, code));
			});
		}
		server.createContext("/Validate.aspx", ex -> {
			Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
			String challenge = challenges.remove(form.get("ChallengeCode"));
			answer(ex, 200, "text/plain", String.valueOf(captchaId.equals(form.get("CaptchaId"))
				&& privateKey.equals(form.get("PrivateKey")) && challenge != null && challenge.equals(form.get("UserResponse"))));
		});
		server.start();
		return server;
	}
	
	/**
	 * Runs the stand-in: PORT CAPTCHA_ID PUBLIC_KEY PRIVATE_KEY.
	 */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
	}
	
	private static Map<String, String> form(String data) {
		Map<String, String> values = new HashMap<>();
		for (String pair : data == null ? new String[0] : data.split("&")) {
			String[] parts = URLDecoder.decode(pair, UTF_8).split("=", 2);
			values.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		return values;
	}
	
	private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
