/*
 * Enrolls a client certificate through SCEP and stores it for HTTP use. A random ten-character
 * alphanumeric password is generated and encrypted for the client_cert_password entity. A
 * ScepWorker built from the URL, subject, challenge and plain password returns the PKCS#12 bytes.
 * When bytes come back, the client_certs rows with pattern "*" get the keystore and encrypted
 * password, and then the HTTP connector is refreshed.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.wellelix.android.athena.agent.EntityDataProtector;
import com.wellelix.android.athena.agent.ScepWorker;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.assertion.CryptoUtils;

public class ScepEnroller
{

    public boolean enrollScepCertificate(
        String scepUrl, String clientSubject, String challengePassword, Context context)
    {
        HttpDatabase hdb = HttpDatabase.getInstance(context);
        EntityDataProtector prot = EntityDataProtector.getInstance(context);
        byte[] passBytes = new byte[0];
        // The plain password is handed to ScepWorker, while only its encrypted form is written to
        // the database.
        String pass = CryptoUtils.randomAlphanumeric(10);
        try {
            passBytes = pass.getBytes("UTF-8");
            passBytes = prot.encryptForEntity(passBytes, "client_cert_password");
        }
        catch (Exception x) {
            Log.d("EXAMPLECO MDM: ScepEnroll", "Error encoding/encrypting password buffer - " + x.getMessage());
            // An encoding or encryption failure stops before any enrollment is attempted.
            return false;
        }

        byte[] p = new ScepWorker(scepUrl, clientSubject, challengePassword, pass).getPkcs12();
        Utilities.logToHost(context, Log.DEBUG, "EXAMPLECO MDM: ScepEnroll", "Success enrolling certificate via SCEP");

        if (p != null) {
            // Store the client certificate in the database
            Cursor cu = hdb.queryWithArgs("SELECT filename FROM client_certs WHERE " +
                "patterns = ?", new String[] { "*" });
            Log.d("EXAMPLECO MDM: ScepEnroll", "SELECT client_certs count: " + cu.getCount());
            // With no matching row, one is inserted; otherwise every row with pattern "*" gets the
            // new keystore and password.
            if (cu.getCount() == 0) {
                hdb.execSqlWithArgs("INSERT INTO client_certs (patterns, filename, " +
                    "keystore, password) VALUES (?, ?, ?, ?)", "*", challengePassword, p, passBytes);
                Utilities.logToHost(context, Log.DEBUG, "EXAMPLECO MDM: ScepEnroll", "Success inserting new client_certs certificate");
            }
            else {
                hdb.execSqlWithArgs("UPDATE client_certs SET keystore = ?, password = ? WHERE " +
                    "patterns = ?", p, passBytes, "*");
                Utilities.logToHost(context, Log.DEBUG, "EXAMPLECO MDM: ScepEnroll", "Success updating client_certs certificate");
            }
            
            // Refresh the HTTP connector
            HttpConnector.getInstance(context).refresh();
            
            return true;
        }
        
        // A null PKCS#12 from ScepWorker leaves the database untouched and reports false.
        return false;
    }
}
