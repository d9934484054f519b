/*
 * Static helpers for device policies: filtering a value against include and exclude pattern lists,
 * turning shell-style wildcards into anchored regular expressions, formatting certificate serials,
 * digests and principals as text, and querying the package manager. The methods keep no state, and
 * on null input or a failed lookup each returns an empty string, an empty list or false instead of
 * throwing.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.wellelix.android.athena.agent.PackageMatcher;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SamsungPolicyHelper {
	public static final List<String> vpnTypes = Arrays.asList(
			"PPTP",
			"L2TP_IPSEC_PSK",
			"L2TP_IPSEC_RSA",
			"IPSEC_XAUTH_PSK",
			"IPSEC_XAUTH_RSA",
			"IPSEC_HYBRID_RSA");

	public static final List<String> wifiSecurityTypes = Arrays.asList(
			"NONE",
			"WEP",
			"PSK",
			"EAP-PEAP",
			"EAP-TLS",
			"EAP-TTLS",
			"EAP-LEAP",
			"EAP-FAST");

	/**
	 * Exclusion is checked first, so a value matching both lists is rejected, and a null or
	 * non-matching include list also gives false: "com.a" with include ["com.*"] and exclude
	 * ["com.a"] returns false.
	 */
	public static boolean matchesFilter(String enteredValue, List<String> include, List<String> exclude) {
		if (exclude != null) {
			for (String value : exclude) {
				if (PackageMatcher.matches(enteredValue, value)) {
					return false;
				}
			}
		}
		if (include != null) {
			for (String value : include) {
				if (PackageMatcher.matches(enteredValue, value)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String wildcardToRegex(String wildcard) {
		if (wildcard == null || wildcard.length() == 0) {
			return "";
		}

		StringBuilder s = new StringBuilder(wildcard.length());
		s.append('^');
		// Each character is mapped on its own, so "*.apk" becomes "^.*\.apk$" and "a?" becomes
		// "^a.$".
		for (int i = 0, is = wildcard.length(); i < is; i++) {
			char c = wildcard.charAt(i);
			switch (c) {
				case '*':
					s.append(".*");
					break;
				case '?':
					s.append(".");
					break;
				// escape special regexp-characters
				case '(':
				case ')':
				case '[':
				case ']':
				case '$':
				case '^':
				case '.':
				case '+':
				case '{':
				case '}':
				case '|':
				case '\\':
					s.append("\\");
					s.append(c);
					break;
				default:
					s.append(c);
					break;
			}
		}
		s.append('$');
		return (s.toString());
	}

	public static List<String> wildcardsToRegexList(List<String> wildcards) {
		List<String> result = new ArrayList<>();
		if (wildcards != null) {
			for (String value : wildcards) {
				// Null entries become empty strings, so the result stays aligned with the input
				// list.
				result.add(wildcardToRegex(value));
			}
		}
		return result;
	}

	public static String bytesToColonHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				if (result.length() > 0) {
					result.append(':');
				}
				// A signed byte prints as two uppercase hex digits, so {0x0A, (byte)0xFF} gives
				// "0A:FF".
				result.append(String.format("%02X", b));
			}
		}
		return result.toString();
	}

	public static String principalToSafeString(Principal principal) {
		String result = "";
		if (principal != null) {
			// Strips ASCII control characters 0x00 to 0x1F, such as newlines and tabs, from the
			// principal's text.
			result = principal.toString().replaceAll("[\\x00-\\x1f]", "");
		}
		return result;
	}

	public static String getSerialNumberHex(X509Certificate cert) {
		String result = "";
		if (cert != null) {
			BigInteger serialNumber = cert.getSerialNumber();
			if (serialNumber != null) {
				// toByteArray uses two's complement, so a positive serial with its top bit set
				// gains a leading zero byte: 255 becomes "00:FF".
				result = bytesToColonHex(serialNumber.toByteArray());
			}
		}
		return result;
	}

	public static String getCertificateDigest(X509Certificate cert, String digestAlgorithm) {
		String result = "";
		if ((cert != null) && (digestAlgorithm != null)) {
			try {
				MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
				// Hashes the full encoded certificate; an unknown algorithm name or an encoding
				// failure is swallowed and leaves the empty string.
				byte[] digest = md.digest(cert.getEncoded());
				result = bytesToColonHex(digest);
			}
			catch (Exception ignored) {
			}
		}
		return result;
	}

	public static List<String> getInstalledPackageNames(Context ctx, boolean includeSystemApps) {
		List<String> result = new ArrayList<>();
		// If the package manager throws, the names gathered up to that point are returned.
		try {
			for (PackageInfo packageInfo : ctx.getPackageManager().getInstalledPackages(0)) {
				boolean valid = (packageInfo.packageName != null) && (packageInfo.applicationInfo != null);
				if (valid) {
					// Apps flagged FLAG_SYSTEM are dropped unless includeSystemApps is set, and
					// entries without a name or application info are always skipped.
					boolean isSystemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
					if ((isSystemApp) && (!includeSystemApps)) {
						valid = false;
					}
				}
				if (valid) {
					result.add(packageInfo.packageName);
				}
			}
		}
		catch (Exception ignored) {
		}

		return result;
	}

	public static boolean isPackageEnabled(Context ctx, String packageName) {
		boolean result = false;
		try {
			// An unknown package name makes getApplicationInfo throw, which yields false.
			result = ctx.getPackageManager().getApplicationInfo(packageName, 0).enabled;
		}
		catch (Exception ignored) {
		}
		return result;
	}
}
