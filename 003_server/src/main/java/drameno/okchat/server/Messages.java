/*
 * Wraps one ResourceBundle that the static initializer loads under an encoded base name. get
 * returns the bundle string for a key, or null after logging a failed lookup. getInt parses that
 * string, mapping null to 0 unless ChatServer.safeMode is set.
 */
package drameno.okchat.server;

import java.util.ResourceBundle;

public final class Messages {
	
	// access to the values of a resource bundle
	
	private static ResourceBundle bundle;
	
	private static String str[] = new String[] { 
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};
	
	static {
		// xor decoded strings
		loadBundle(xorDecode(toXorChars("")));
	}
	
	public static String get(String msg) {
		String res = null;
		try {
			res = bundle.getString(msg);
		}
		catch (Exception ex) {
			Logger.logException(ex);
		}
		return res;
	}
	
	public static int getInt(String msg) {
		// returns value of key for specified msg in the properties bundle
		boolean safeMode = ChatServer.safeMode;
		String res = get(msg);
		if (! safeMode && res == null)
			return 0;
		return Integer.parseInt(res);
	}
	
	/**
	 * On failure the bundle is cleared and a RuntimeException is thrown, so a failed load during
	 * class initialization leaves the class unusable.
	 */
	public static void loadBundle(String baseName) {
		// load bundle with specified base name
		try {
			bundle = ResourceBundle.getBundle(baseName);
		}
		catch (Exception ex) {
			Logger.log(str[0]);
			bundle = null;
			throw new RuntimeException(str[1]);
		} 
	}
	
	private static char[] toXorChars(String o) {
		char[] decoded = o.toCharArray();
		if (decoded.length == 1)
			decoded[0] ^= 0x24;
		return decoded;
	}
	
	private static String xorDecode(char[] o) {
		for (int i = 0, length = o.length; i < length; i++) {
			switch (i % 5) {
				case 0:	o[i] ^= 'O'; break;
				case 1:	o[i] ^= 'R'; break;
				case 2:	o[i] ^= 'C'; break;
				case 3:	o[i] ^= 'h'; break;
				default:o[i] ^= 0x24; break;
			}
		}
		return new String(o).intern();
	}

}
