/*
 * Keeps trusted CA certificates, trust-store restrictions, and one checksum verifier for each
 * added package. addCertificate loads CA certificates and checks each against its own key.
 * addPackage checks a package's PKCS#7 signature file against those certificates and records a
 * verifier. getPackageData later matches a file against the recorded verifiers. The Bouncy Castle
 * provider is registered with the JCA at construction and passed to every certificate and
 * signature object.
 */
package com.lanretro.gfs;

import java.security.Provider;
import java.security.Security;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PackageVerifier
{
  private boolean enabled = true;
  private Vector entries = new Vector();
  private Vector certificates = new Vector();
  private TrustedCaStore restrictions = new TrustedCaStore();
  private Provider provider = new BouncyCastleProvider();

  public PackageVerifier() throws CertLoadException
  {

    // Registration affects the whole process. reset then clears all state and loads the built-in
    // roots into the restriction store.
    Security.addProvider( provider );
    reset();
  }

  public void addCertificate(byte[] _certificate )
    throws CertChainException, CertLoadException, SignatureVerifyException, GfsValidationException
  {
    GuardCertificate guardCert = new GuardCertificate( provider );

    guardCert.loadFromMemory(_certificate);
    // The certificate is checked with its own public key, so only certificates whose signature
    // verifies against themselves are added.
    guardCert.verifySignature(guardCert.getPublicKey(), guardCert);

    certificates.addElement( guardCert );
  }

  public void setRestrictions(TrustedCaStore _restrictions)
  {
    restrictions = _restrictions;
  }

  public void addPackage( String _filePath, String _gfsPath )
    throws CertChainException, CertLoadException, SignatureVerifyException
  {
    FileChecksumVerifier verifier = new FileChecksumVerifier( _filePath );
    Pkcs7SignedFile sigFile = new Pkcs7SignedFile( _gfsPath, provider );

    if ( enabled )
    {
        sigFile.setContentPath( _filePath );
        sigFile.verify(restrictions, certificates);
    }

    // The signer name recorded by verify becomes the verifier's SHA-1 value, which getPackageData
    // returns on a match.
    verifier.setSha1(sigFile.getSignerName());
    entries.addElement(verifier);
  }

  public String getPackageData( String _filePath )
        throws ExpiredListingException, FileAccessException,
         ChecksumMismatchException, GfsCertificateException
  {
    GuardedFile file = new GuardedFile( _filePath );
    boolean expired = false;
    StringBuffer exByHash = new StringBuffer( "PackageFile:  " + file.getFileName() + "\n" );

    // Entries are tried in insertion order and the first one that verifies wins. With no entries,
    // a ChecksumMismatchException carrying only the header line is thrown. If any entry reported
    // expiry, the final error is ExpiredListingException.
    for ( int i = 0; i < entries.size(); ++i )
    {
      FileChecksumVerifier verifier = (FileChecksumVerifier)entries.elementAt(i);

      try
      {
          verifier.verifyAgainst( file );
          return verifier.getSha1();
      }
      catch ( ChecksumMismatchException ex )
      {
        exByHash.append( ex.getMessage() + "\n" );
      }
      catch ( ExpiredListingException ex )
      {
        expired = true;
        exByHash.append( ex.getMessage() + "\n" );
      }
    }

    if ( expired == true )
      throw new ExpiredListingException( exByHash.toString() );
    else
      throw new ChecksumMismatchException( exByHash.toString() );

  }

  public void clearEntries()
    {
        entries.removeAllElements();
    }

  public void reset() throws CertLoadException
  {
    enabled = true;
    entries.removeAllElements();
    certificates.removeAllElements();
    restrictions.clear();
    restrictions.addBuiltInRoots("");
  }
}
