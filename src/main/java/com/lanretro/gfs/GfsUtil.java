/*
 * Static helpers shared by the certificate code: Android debug logging under one tag, capture of a
 * stack trace as a string for wrapped exceptions, signed byte comparison, and conversion between
 * byte arrays and lowercase hex.
 */
package com.lanretro.gfs;

import android.util.Log;

import java.io.PrintWriter;

import org.zalteno.buffer.StringBuilderWriter;

public class GfsUtil
{
    public static String TAG = "AndroidGfs";

    /**
     * Returns the throwable's full printed stack trace as text so callers can embed it in a new
     * exception's message.
     */
    public static String stackTraceToString( Throwable _t )
    {
        StringBuilderWriter out = new StringBuilderWriter();
        _t.printStackTrace( new PrintWriter( out ) );
        return out.toString();
    }

    public static void logDebug( String routine, String msg )
    {
        Log.d(TAG, routine + "-" + msg);
    }

    /**
     * Compares the first length bytes as signed values and returns -1, 0 or 1 at the first
     * difference, so 0x80 (-128) sorts before 0x01. Both arrays must hold at least length bytes,
     * and a length of 0 gives 0.
     */
    public static int compareBytes( byte[] a, byte[] b, int length )
    {
        int compareResult = 0;

        for ( int i = 0; i < length; ++i )
        {
            if ( a[i] != b[i] )
            {
                compareResult = ( a[i] < b[i] ) ? -1 : 1;
                break;
            }
        }

        return compareResult;
    }

    public static String toHex(byte[] buf)
    {
        // 2x because each byte has 2 hex characters
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; ++i)
        {
            Byte b = new Byte( buf[i] );
            int bVal = b.intValue();
            // Each byte is split into its high and low nibble, so every byte yields exactly two
            // lowercase digits: -1 gives "ff" and 10 gives "0a".
            strbuf.append(Integer.toString((bVal & 0xf0) >> 4, 16));
            strbuf.append(Integer.toString((bVal & 0xf), 16));
        }

        return strbuf.toString();
    }

    public static int hexToBytes( String strHex, byte[] iBinData ) throws CertLoadException
    {
        int iBinSize = 0;

        // Both checks run before any byte is written, and a non-hex pair later raises
        // NumberFormatException from Integer.valueOf. For "0aff", the bytes 10 and -1 are stored
        // and 2 is returned.
        if ( iBinData.length < strHex.length() / 2 )
            throw new CertLoadException("GfsUtil::ConvertHexStringToBin(String,byte[]): iBinSize must be <= strHex.length() / 2");

        if ( ( strHex.length() % 2 ) != 0 )
            throw new CertLoadException("GfsUtil::ConvertHexStringToBin(String,byte[]): strHex.length() must be even.");

        for (int i = 0; i < strHex.length(); i += 2)
        {
            String strPartial = strHex.substring(i, i+2);

            // parse the two characters as one HEX byte
            int valueOf = Integer.valueOf(strPartial, 16).intValue();
            Integer iObj = new Integer(valueOf);

            iBinData[iBinSize++] = iObj.byteValue();
        }

        return iBinSize;
    }
}
