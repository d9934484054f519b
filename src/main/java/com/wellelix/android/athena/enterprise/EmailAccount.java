/*
 * Gives read-only access to an email account object whose class is not known at compile time,
 * reading its public fields by name through reflection. Top-level values such as id, names,
 * address and signature come straight from the account. Server values first fetch the nested
 * object held in mHostAuthRecv or mHostAuthSend and then read one field from that object's own
 * class. Every getter catches any failure, logs it through Utilities.logSamsungException and
 * returns a default: 0 for ints, null for strings, false for booleans. Callers therefore cannot
 * tell a missing value from a stored default.
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

import java.lang.reflect.Field;

public class EmailAccount {

    /**
     * The wrapped account, set once by the constructor; if it is null, every getter throws
     * NullPointerException inside its try and returns its default.
     */
    private Object account = null;

    /**
     * Package-private, so instances are made within this package, as
     * EmailAccountPolicy.getAllAccounts does for each element of the array it receives.
     */
    EmailAccount(Object account) {
        this.account = account;
    }

    public int getId() {
        int result = 0;
        try {
            // getField finds only public fields, including inherited ones; a non-public mId raises
            // NoSuchFieldException, which lands in the catch and leaves 0.
            Field mIdField = account.getClass().getField("mId");
            // The cast unboxes an Integer; a field of another type throws ClassCastException,
            // which is also caught and leaves 0.
            result = (int) mIdField.get(account);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * Returns null when the field is absent, holds something other than a String, or is itself
     * null.
     */
    public String getDisplayName() {
        String result = null;
        try {
            Field mDisplayNameField = account.getClass().getField("mDisplayName");
            result = (String) mDisplayNameField.get(account);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * Same single-step lookup as getDisplayName, against the account's mEmailAddress field.
     */
    public String getEmailAddress() {
        String result = null;
        try {
            Field mEmailAddressField = account.getClass().getField("mEmailAddress");
            result = (String) mEmailAddressField.get(account);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * Reads mSenderName, which is separate from the mDisplayName read by getDisplayName.
     */
    public String getSenderName() {
        String result = null;
        try {
            Field mSenderNameField = account.getClass().getField("mSenderName");
            result = (String) mSenderNameField.get(account);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * null on any failure, so a missing signature and an unreadable one look the same.
     */
    public String getSignature() {
        String result = null;
        try {
            Field mSignatureField = account.getClass().getField("mSignature");
            result = (String) mSignatureField.get(account);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    // Inbox server settings

    public String getRecvProtocol() {
        // Two-step read: the nested server object is fetched from mHostAuthRecv first, and its
        // class, not the account's, is searched for mProtocol. If the nested object is null, the
        // second getField call throws NullPointerException, which is caught and yields null.
        String result = null;
        try {
            Field mHostAuthRecvField = account.getClass().getField("mHostAuthRecv");
            Object hostAuthRecv = mHostAuthRecvField.get(account);
            Field mProtocolField = hostAuthRecv.getClass().getField("mProtocol");
            result = (String) mProtocolField.get(hostAuthRecv);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * The nested object is fetched again on every call; none of the incoming getters keep it
     * between calls.
     */
    public String getRecvAddress() {
        String result = null;
        try {
            Field mHostAuthRecvField = account.getClass().getField("mHostAuthRecv");
            Object hostAuthRecv = mHostAuthRecvField.get(account);
            Field mAddressField = hostAuthRecv.getClass().getField("mAddress");
            result = (String) mAddressField.get(hostAuthRecv);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * A result of 0 means either the stored port is 0 or one of the two reads failed.
     */
    public int getRecvPort() {
        int result = 0;
        try {
            Field mHostAuthRecvField = account.getClass().getField("mHostAuthRecv");
            Object hostAuthRecv = mHostAuthRecvField.get(account);
            Field mPortField = hostAuthRecv.getClass().getField("mPort");
            result = (int) mPortField.get(hostAuthRecv);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * Reads the login from the nested incoming server object with the same two-step pattern.
     */
    public String getRecvLogin() {
        String result = null;
        try {
            Field mHostAuthRecvField = account.getClass().getField("mHostAuthRecv");
            Object hostAuthRecv = mHostAuthRecvField.get(account);
            Field mLoginField = hostAuthRecv.getClass().getField("mLogin");
            result = (String) mLoginField.get(hostAuthRecv);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * The field name is mUseSSL in upper case; getField matches names exactly, so the spelling
     * must match the target class.
     */
    public boolean isRecvUseSsl() {
        boolean result = false;
        try {
            Field mHostAuthRecvField = account.getClass().getField("mHostAuthRecv");
            Object hostAuthRecv = mHostAuthRecvField.get(account);
            Field mUseSslField = hostAuthRecv.getClass().getField("mUseSSL");
            result = (boolean) mUseSslField.get(hostAuthRecv);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * Likewise mUseTLS; false covers both an explicit false and a failed read.
     */
    public boolean isRecvUseTls() {
        boolean result = false;
        try {
            Field mHostAuthRecvField = account.getClass().getField("mHostAuthRecv");
            Object hostAuthRecv = mHostAuthRecvField.get(account);
            Field mUseTlsField = hostAuthRecv.getClass().getField("mUseTLS");
            result = (boolean) mUseTlsField.get(hostAuthRecv);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * A failed read returns false, the same as an explicit false, so true is only ever returned
     * after both reads succeed.
     */
    public boolean isRecvAcceptAllCertificates() {
        boolean result = false;
        try {
            Field mHostAuthRecvField = account.getClass().getField("mHostAuthRecv");
            Object hostAuthRecv = mHostAuthRecvField.get(account);
            Field mAcceptAllCertificatesField = hostAuthRecv.getClass().getField("mAcceptAllCertificates");
            result = (boolean) mAcceptAllCertificatesField.get(hostAuthRecv);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    // Outbox server settings

    public String getSendProtocol() {
        // Mirrors getRecvProtocol but starts from mHostAuthSend, the nested object for the
        // outgoing server; each outgoing getter repeats the full two-step lookup on every call.
        String result = null;
        try {
            Field mHostAuthSendField = account.getClass().getField("mHostAuthSend");
            Object hostAuthSend = mHostAuthSendField.get(account);
            Field mProtocolField = hostAuthSend.getClass().getField("mProtocol");
            result = (String) mProtocolField.get(hostAuthSend);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * null if mHostAuthSend is null or its class lacks a public mAddress.
     */
    public String getSendAddress() {
        String result = null;
        try {
            Field mHostAuthSendField = account.getClass().getField("mHostAuthSend");
            Object hostAuthSend = mHostAuthSendField.get(account);
            Field mAddressField = hostAuthSend.getClass().getField("mAddress");
            result = (String) mAddressField.get(hostAuthSend);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * Same rule as getRecvPort: 0 stands for both a stored 0 and a failed read.
     */
    public int getSendPort() {
        int result = 0;
        try {
            Field mHostAuthSendField = account.getClass().getField("mHostAuthSend");
            Object hostAuthSend = mHostAuthSendField.get(account);
            Field mPortField = hostAuthSend.getClass().getField("mPort");
            result = (int) mPortField.get(hostAuthSend);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * Reads mLogin from the outgoing server object, independent of the incoming login.
     */
    public String getSendLogin() {
        String result = null;
        try {
            Field mHostAuthSendField = account.getClass().getField("mHostAuthSend");
            Object hostAuthSend = mHostAuthSendField.get(account);
            Field mLoginField = hostAuthSend.getClass().getField("mLogin");
            result = (String) mLoginField.get(hostAuthSend);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * Uses the upper-case mUseSSL name, as the incoming variant does.
     */
    public boolean isSendUseSsl() {
        boolean result = false;
        try {
            Field mHostAuthSendField = account.getClass().getField("mHostAuthSend");
            Object hostAuthSend = mHostAuthSendField.get(account);
            Field mUseSslField = hostAuthSend.getClass().getField("mUseSSL");
            result = (boolean) mUseSslField.get(hostAuthSend);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * Uses the upper-case mUseTLS name; false on any failure.
     */
    public boolean isSendUseTls() {
        boolean result = false;
        try {
            Field mHostAuthSendField = account.getClass().getField("mHostAuthSend");
            Object hostAuthSend = mHostAuthSendField.get(account);
            Field mUseTlsField = hostAuthSend.getClass().getField("mUseTLS");
            result = (boolean) mUseTlsField.get(hostAuthSend);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * As with the incoming variant, only a successful read can return true.
     */
    public boolean isSendAcceptAllCertificates() {
        boolean result = false;
        try {
            Field mHostAuthSendField = account.getClass().getField("mHostAuthSend");
            Object hostAuthSend = mHostAuthSendField.get(account);
            Field mAcceptAllCertificatesField = hostAuthSend.getClass().getField("mAcceptAllCertificates");
            result = (boolean) mAcceptAllCertificatesField.get(hostAuthSend);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

}
