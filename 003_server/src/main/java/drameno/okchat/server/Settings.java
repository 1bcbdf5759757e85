/*
 * Keeps one static Properties table for the whole process: load merges a file's pairs into it, and
 * get returns null for keys never loaded.
 */
package drameno.okchat.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

// the server's settings file, read as key=value lines
public class Settings {

	private static Properties values = new Properties();

	public static void load(String fileName) {
		try (FileInputStream in = new FileInputStream(fileName)) {
			values.load(in);
		}
		catch (IOException e) {
			// A failed read leaves earlier values in place.
			System.err.println("settings not read from " + fileName + ": " + e);
		}
	}

	public static String get(String key) {
		return values.getProperty(key);
	}
}
