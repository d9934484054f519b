package com.wellelix.android.athena.agent;

/**
 * Wildcard match of a whole name: '*' matches any run of characters, '?' any one character.
 */
public final class PackageMatcher {
	public static boolean matches(String value, String pattern) {
		if (value == null || pattern == null) return false;
		return matches(value, 0, pattern, 0);
	}

	private static boolean matches(String v, int i, String p, int j) {
		while (j < p.length()) {
			char c = p.charAt(j);
			if (c == '*') {
				for (int k = i; k <= v.length(); k++)
					if (matches(v, k, p, j + 1)) return true;
				return false;
			}
			if (i >= v.length() || (c != '?' && c != v.charAt(i))) return false;
			i++;
			j++;
		}
		return i == v.length();
	}
}
