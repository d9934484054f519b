/*
 * Stores one 20-byte SHA-1 digest with a flag saying whether it has been filled. The digest is
 * filled by copying bytes, by parsing 40 hex characters, or by hashing a file or byte array
 * through the JCA MessageDigest, and each of these sets valid. Two digests compare equal when both
 * are invalid, or when both are valid with identical bytes.
 */
package com.lanretro.gfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Class used for keeping track of SHA1 values; correct operation is
 * dependent on Java libraries for self testing and JCE.
 */
class Sha1Digest
{
	final static int DIGEST_SIZE_BYTES = 20;
	protected boolean valid = false;
	protected byte[] digest = new byte[DIGEST_SIZE_BYTES];
	
	Sha1Digest()
	{
	}
	
	Sha1Digest( byte[] _digestBytes )
	{
		// Only the first 20 bytes are copied. A shorter array makes System.arraycopy throw and
		// leaves the instance invalid.
		System.arraycopy( _digestBytes, 0, this.digest, 0, DIGEST_SIZE_BYTES );
		this.valid = true;
	}
	
	boolean equalsDigest( Sha1Digest _other )
	{
		if ( this == _other )
			return true;
		
		// Two invalid digests are equal whatever their bytes, and a valid digest never equals an
		// invalid one.
		if ( this.valid != _other.valid )
			return false;
		
		// digests are only compared when valid
		if ( (true == this.isValid() ) &&
				 (0 != GfsUtil.compareBytes( this.digest, _other.digest, DIGEST_SIZE_BYTES ) ))
			return false;
		
		return true;
	}
		
	boolean isValid()
	{
		return this.valid;
	}
	
	void setFromHex( String strSha1 ) throws CertLoadException
	{
		// Exactly 40 hex characters are required. A non-hex pair makes hexToBytes throw
		// NumberFormatException after earlier bytes were already written, and valid is left
		// unchanged.
		if ( strSha1.length() != DIGEST_SIZE_BYTES * 2 )
			throw new CertLoadException( "GfsSha1::setEqualTo(String): strSha1.length() must be " + DIGEST_SIZE_BYTES * 2 + " bytes long." );
		
		GfsUtil.hexToBytes( strSha1, this.digest );
		this.valid = true;
	}
  
  void calcFile( String _filepath ) throws FileAccessException, GfsCertificateException
  {
    int bytesRead;
    byte[] block = new byte[4096];    
    
    try
    {
    	MessageDigest md = MessageDigest.getInstance( "SHA-1" );
    	File sha1File = new File( _filepath );
    	FileInputStream sha1Stream = new FileInputStream( sha1File );
    	
      // The file is hashed in 4096-byte blocks, so its size does not affect memory use.
      while( -1 != ( bytesRead = sha1Stream.read( block ) ))
      {
        md.update( block, 0, bytesRead );
      }
	    	
      byte[] sha1Buffer = md.digest();
      
      System.arraycopy( sha1Buffer, 0, this.digest, 0, 20 );
      
      // try to eliminate it from memory
      for ( int i = 0; i < sha1Buffer.length; ++i )
      {
      	sha1Buffer[i] = 0;
      }

      this.valid = true;
    	
    	md.reset();
    	sha1Stream.close();
    }
    catch ( IOException exFileAccess )
    {
       throw new FileAccessException( 
        "GfsSha1::calc(String)", "", GfsUtil.stackTraceToString(exFileAccess));
    }
    catch ( java.security.GeneralSecurityException exGss )
    {
       throw new GfsCertificateException(
        "GfsSha1::calc(String)", "", GfsUtil.stackTraceToString(exGss));
    }

  }
    
  void calcBytes( byte[] _theBytes ) throws GfsCertificateException
  {
  	if ( _theBytes == null )
  		throw new IllegalArgumentException( "GfsSha1::calc(byte[]): byteData[] must be non-NULL" );
  	
    try
    {
    	MessageDigest md = MessageDigest.getInstance("SHA-1");
      byte[] sha1Buffer = md.digest(_theBytes);
      
      System.arraycopy( sha1Buffer, 0, this.digest, 0, 20 );
      
      // try to eliminate it from memory
      for ( int i = 0; i < sha1Buffer.length; ++i )
      {
      	sha1Buffer[i] = 0;
      }
      this.valid = true;

    	md.reset();
    }
    catch ( java.security.GeneralSecurityException exGss )
    {
       throw new GfsCertificateException(
        "GfsSha1::calc(byte[])", "", GfsUtil.stackTraceToString(exGss));    	
    }
  }
  
  @Override
  public String toString()
  {
  	// Always returns 40 lowercase hex characters, even for an invalid digest, which prints its
  	// current bytes.
  	return GfsUtil.toHex( digest );
  }
}
