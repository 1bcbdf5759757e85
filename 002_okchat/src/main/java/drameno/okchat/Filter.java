package drameno.okchat;

import java.math.BigDecimal;
import java.math.RoundingMode;

// text filters of the chat screen
public class Filter {

	// from level 1 on, control characters are shown as spaces
	public static String apply(String text, int level) {
		if (text == null || level <= 0)
			return text;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
			if (chars[i] < ' ')
				chars[i] = ' ';
		return new String(chars);
	}

	// a number is shown with the given count of decimals, any other text as it is
	public static String format(String value, int precision) {
		try {
			return new BigDecimal(value.trim()).setScale(precision, RoundingMode.HALF_UP).toPlainString();
		} catch (RuntimeException e) {
			return value;
		}
	}
}
