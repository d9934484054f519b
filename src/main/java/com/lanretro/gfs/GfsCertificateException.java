/*
 * Exception type for certificate and SHA-1 failures, reusing the routine-prefixed and
 * cached-stack-trace message formats of GfsException.
 */
package com.lanretro.gfs;

/**
 * Base error type for any certificate or sha1 failure.
 */
public class GfsCertificateException extends GfsException
{
	GfsCertificateException(){};
	GfsCertificateException( String routine, String msg ){ super( routine, msg ); }
	GfsCertificateException( String routine, String msg, String cachedStackTrace ){ super( routine, msg, cachedStackTrace ); }
}
