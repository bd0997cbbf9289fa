// The example for a caller of this library; the README says how to run it.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import net.fenbeza.FenbeZaAPI;

public class Example {
	
	/**
	 * Prints the captcha, reads the pasted code and the typed challenge, and prints whether they are valid.
	 */
	public static void main(String[] args) throws Exception {
		FenbeZaAPI api = new FenbeZaAPI();
		// args[0] and args[1] sit where the test passes the captcha id and the public key.
		System.out.println(api.getCaptcha(args[0], args[1]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("Paste code here: ");
		String challenge = in.readLine();
		System.out.print("Type challenge here: ");
		// args[2] is read only here, so with fewer than three arguments the exception comes after
		// the captcha has been printed and both lines have been read.
		System.out.println(api.validateCaptcha(args[0], args[2], challenge, in.readLine(), "127.0.0.1"));
	}
}
