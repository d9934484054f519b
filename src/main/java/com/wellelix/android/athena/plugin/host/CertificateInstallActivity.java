/*
 * Installs a certificate passed in the launching intent by handing it to the system KeyChain
 * installer. onCreate reads the alias and either PKCS#12 or plain certificate bytes from the
 * extras and checks that both are present. It then calls installCertificate, which starts the
 * KeyChain install screen and finishes; onActivityResult only logs the outcome.
 */
package com.wellelix.android.athena.plugin.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.util.Log;

/**
 * Activity that initiates certificate installation using
 * KeyChain.createInstallIntent().
 */
public class CertificateInstallActivity extends Activity {

    private static final String TAG = "ACME MDM: HostPluginCertificateInstallActivity";

    /**
     * Builds the KeyChain install intent, putting the bytes under the PKCS12 or CERT extra to
     * match their format and the alias under name; any exception is printed and logged, and
     * nothing is started.
     */
    private void installCertificate(String certAlias, byte[] certData, boolean isPKCS12) {
        try {
                Log.d(TAG,"(installCert():: Creating install intent.. "
                        + "Alias=" + certAlias);
                Intent installIntent = KeyChain.createInstallIntent();
                if (isPKCS12) {
                    installIntent.putExtra("PKCS12",certData);
                } else {
                    //for pkcs12, do not set CERT
                    installIntent.putExtra("CERT",certData);
                }
                installIntent.putExtra("name", certAlias);
    
                 Log.d(TAG,"(installCert():: invoking startActivityForResult to install cert. "
                         + "Alias=" + certAlias);
                // The request code 34543 comes back to onActivityResult as requestCode, which logs
                // it but does not check it.
                this.startActivityForResult(installIntent, 34543);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"(installCert():: stopping.");
        }
    }

    /**
     * Logs any result other than RESULT_CANCELED as a successful install.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"(onActivityResult():: resultCode=" + resultCode + " requestCode=" + requestCode);
        if (resultCode == RESULT_CANCELED) {
            Log.d(TAG, "onActivityResult():: User cancelled cert install!");
        } else {
            Log.d(TAG,"(onActivityResult():: cert installed successfully.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate():: entering..");
        super.onCreate(savedInstanceState);

        // Starts as PKCS#12 and is cleared only when the PKCS12 extra is absent and CERTIFICATE is
        // read instead; for example, an intent carrying only CERTIFICATE bytes installs them under
        // CERT.
        boolean isPKCS12 = true;
        byte[] certData;
        String certAlias; 

        // Get the Intent data
        certAlias = getIntent().getStringExtra("CERTALIAS");
        certData = getIntent().getByteArrayExtra("PKCS12");
        if (certData == null) {
            certData = getIntent().getByteArrayExtra("CERTIFICATE");
            isPKCS12 = false;
        }
        // Both a non-empty alias and certificate bytes are required; only the install path calls
        // finish(), so on the logged error paths the activity stays open.
        if (certAlias != null && !certAlias.isEmpty()) {
            if (certData == null) {
                Log.d(TAG, "onCreate():: Certificate data is empty.");
            } else {
                Log.d(TAG, "onCreate():: Received intent extra certAlias=" + certAlias);
                installCertificate(certAlias, certData, isPKCS12);
                finish();
            }
        } else {
            Log.d(TAG, "onCreate():: Cert Alias is empty.");
        }
    }

}
