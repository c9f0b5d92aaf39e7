package my.cylavik.util;

import java.util.List;

public class StringUtils {

	/** The strings one after another with the separator between them. */
	public static CharSequence join(List<String> strings, String separator) {
		StringBuilder result = new StringBuilder();
		for (String s : strings) {
			if (result.length() > 0) result.append(separator);
			result.append(s);
		}
		return result;
	}
}
