/*
 * Writes timestamped log lines to standard error, filtered by a level read from the message bundle
 * in the static initializer. log, logException, logWarning and logDebug pass levels 1, 2 and 3 to
 * logAt, which prints a header, then a per-level prefix, then the text. When ChatServer.safeMode
 * is set, logAt skips both the level check and the header, and levels 1 and 2 fall through to the
 * later prefixes before the text. The prefixes and time pattern are stored encoded and decoded
 * once at class load.
 */
package drameno.okchat.server;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {


	protected static SimpleDateFormat timeFormat;
	protected static String prefix;
	
	protected static int level;
	
	public static boolean debugMode;
	
	private static String str[] = new String[] {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};


	static {
		timeFormat = new SimpleDateFormat(
			str[4]);
		prefix = "";
		level = Messages.getInt(xorDecode(toXorChars("")));
	}


	protected static void logAt(int whatLevel, String what) {
		// writes a log line to standard error
		boolean safeMode = ChatServer.safeMode;
		String header = null;
		if (! safeMode) {
			// A line is kept only when its level is at most the configured one; with level 2,
			// logDebug (3) prints nothing.
			if (whatLevel > level)
				return;
			header = timeFormat.format(new Date()) + 
				str[3] + prefix + " ";
			if (safeMode) {
				System.err.println(header);
				return;
			}
			else System.err.print(header);
		}
		switch (whatLevel) {
			case 1 : 
				System.err.print(str[1]);
				if (! safeMode) {
					System.err.println(what);
					return;
				}
				// in safe mode continues with the following prefixes
			case 2 : 
				System.err.print(str[0]);
				if (! safeMode) {
					System.err.println(what);
					return;
				}
				// in safe mode continues with the following prefix
			case 3 : 
				System.err.print(str[2]);
				System.err.println(what);
				return;
			default :
				System.err.println(what);
				return;
		}
	}

	public static void log(String what) {
		// logs an error message
		logAt(1, what);
	}
	
	public static void logException(Throwable e) {
		logAt(1, e.getMessage());
		e.printStackTrace(System.err);
	}

	public static void logWarning(String what) {
		logAt(2, what);
	}

	public static void logDebug(String what) {
		logAt(3, what);
	}
	
	/**
	 * Only a one-character input is pre-flipped; longer inputs pass through unchanged.
	 */
	private static char[] toXorChars(String o) {
		char[] decoded = o.toCharArray();
		if (decoded.length == 1)
			decoded[0] ^= 0x7a;
		return decoded;
	}
	
	private static String xorDecode(char[] o) {
		for (int i = 0, length = o.length; i < length; i++) {
			switch (i % 5) {
				case 0:	o[i] ^= 'e'; break;
				case 1:	o[i] ^= 'E'; break;
				case 2:	o[i] ^= '\u0010'; break;
				case 3:	o[i] ^= 'a'; break;
				default:o[i] ^= 0x7a; break;
			}
		}
		return new String(o).intern();
	}
	
}
