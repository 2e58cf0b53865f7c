/*
 * Two static string helpers: a blank test that works on any object through its toString(), and
 * positional "{i}" substitution.
 */
package com.zenvarex.roadqu.utils;

/**
 * String helpers named after their .NET counterparts.
 */
public class CString {

	/**
	 * True for null and for a value whose text is blank after trim. Any object, a boxed int
	 * included, is judged by its toString().
	 */
	public static boolean isNullOrEmpty(Object value) {
		return value == null || value.toString().trim().length() == 0;
	}

	/**
	 * Replaces each "{i}" in pattern with args[i]; format("{0} 条", 3) gives "3 条".
	 */
	public static String format(String pattern, Object... args) {
		String result = pattern;
		for (int i = 0; i < args.length; i++) {
			// Every occurrence is replaced, one index after another, so a value inserted for "{0}"
			// that itself contains "{1}" is replaced in the next round: format("{0}", "{1}", "x")
			// gives "x". A null argument becomes "null".
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}
}
