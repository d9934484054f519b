package com.wellelix.android.athena.assertion;

import android.text.TextUtils;

import com.brivefen.wrap.NativeUtility;

import java.util.Random;

public class CryptoUtils {
	
    public static long millisPerSecond = 1000;
    public static int secondsPerMinute = 60;
    public static int secondsPerHour = secondsPerMinute * 60;
    /**
     * 60 * 60 * 24 = 86400.
     */
    public static int secondsPerDay = secondsPerHour * 24;

    // -1 marks an unset value
    private static int cachedIndex = -1;
    private static long cachedTimeMillis = -1L;

    private static final String ALL_UPPER_CASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String ALL_LOWER_CASE = "abcdefghijklmnopqrstuvwxyz";
    private static final String ALPHABET = ALL_LOWER_CASE + ALL_UPPER_CASE;
    private static final String ALPHANUMERIC = "0123456789" + ALPHABET;
    private static final String HEX_DIGITS = "0123456789abcdef";

	
    /**
     * Builds a new Random on every call; a count of zero or less gives an empty string.
     */
    public static String randomAlphanumeric(int count) {
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            // the index range covers only ALPHABET.length() characters of ALPHANUMERIC
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    /**
     * Two characters per input byte; an empty array gives an empty string.
     */
    public static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // high nibble first, e.g. 0x1f gives "1f"
            result.append(HEX_DIGITS.charAt((buf[i] & 0xF0) >> 4));
            result.append(HEX_DIGITS.charAt(buf[i] & 0x0F));
        }
        return result.toString();
    }

    /**
     * Returns null without calling native code when pkcs7 is null or empty. Otherwise the native
     * result is returned as is.
     */
    public static String verifyPkcs7(String pkcs7, String rootCA) {
    	// pkcs7 is already PEM (AssertionHelper.formatPkcs7Pem); chunking it again breaks its lines
    	if (TextUtils.isEmpty(pkcs7)) return null;
        return NativeUtility.pkcs7Verify(pkcs7, rootCA);
    }

    private static final int LINE_LENGTH = 76;
    /**
     * Splits into 76-character lines with no trailing newline. For example, 200 characters give
     * lines of 76, 76 and 48.
     */
    public static String chunkBase64(String str) {
        if(TextUtils.isEmpty(str)) {
            return null;
        }

        StringBuilder builder = new StringBuilder((int)(str.length() * 1.5));

        int length = str.length();
        for(int i = 0; i < length; i += LINE_LENGTH) {
            if(i + LINE_LENGTH < length) {
                builder.append(str.substring(i, i + LINE_LENGTH));
                builder.append('\n');
            } else {
                builder.append(str.substring(i));
            }
        }

        return builder.toString();
    }
}
