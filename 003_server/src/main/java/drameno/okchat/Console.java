package drameno.okchat;

// the server's message log: logins, leaves, kicks and mode changes
public class Console {

	public void print(String message) {
		System.out.println(message);
	}
}
