/*
 * Supplies a fixed table of string key/value pairs to Java's ListResourceBundle lookup machinery.
 * Most keys and values are built during class initialization by passing a literal through scramble
 * and then unscramble, which rewrite characters with XOR. A few values are plain literals used as
 * they are. getContents returns the shared static table, and ListResourceBundle reads it when a
 * lookup first needs it.
 */
package drameno.okchat;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle documents that a null key or value in the returned table raises
 * NullPointerException when the table is loaded, so every entry here must produce a non-null
 * String.
 */
public class MessageBundle extends ListResourceBundle {

	/**
	 * Each inner array is one {key, value} pair. The table is built once, when the class is
	 * initialized. Calling the static helpers declared further down is allowed here because static
	 * methods exist before any static field initializer runs.
	 */
	static final Object[][] contents = {
			// LOCALIZE THIS
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) }, { unscramble(scramble("")), "" },
			{ unscramble(scramble("")), unscramble(scramble("")) }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")),
					unscramble(scramble("")) },
			{ unscramble(scramble("")),
					unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), "" }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")),
					unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), "" }, { unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) },
			{ unscramble(scramble("")), unscramble(scramble("")) }, // END OF MATERIAL TO LOCALIZE
	};

	/**
	 * Returns the static array itself rather than a copy, so writing to its rows would change what
	 * every instance of this bundle sees.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Turns the literal into a new char array that unscramble can overwrite in place, so each
	 * table entry gets its own array.
	 */
	private static char[] scramble(String s) {
		char[] a = s.toCharArray();
		// Only a one-character input is changed, for example a char with code 1 becomes 1 ^ 114 =
		// 115. Inputs of any other length, including zero, come back with their characters
		// unchanged.
		if (a.length == 1)
			a[0] ^= 114;
		// The array is returned directly to the caller, so the XOR done here is visible to
		// unscramble.
		return a;
	}

	/**
	 * XORs each character in place with a key that repeats every five positions and is chosen by
	 * the index modulo 5. For example, index 7 gives 7 % 5 = 2, so that character is XORed with
	 * 26. An empty array skips the loop and yields an empty string.
	 */
	private static String unscramble(char[] a) {
		int n = a.length;
		// Applying the same XOR key twice at the same position gives back the original character,
		// so the position cycle must match whatever produced the input.
		for (int i = 0; i < n; i++)
			a[i] ^= switch (i % 5) {
			case 0 -> 50;
			case 1 -> 77;
			case 2 -> 26;
			case 3 -> 77;
			// The loop index is never negative, so i % 5 is in 0..4 and this branch only handles
			// the remainder 4.
			default -> 114;
			};
		// Returns the pooled instance of the string, so equal keys and values in the table share
		// one String object.
		return new String(a).intern();
	}

}
