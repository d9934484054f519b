/*
 * Drives the device's email account policy object by reflection. The constructor asks the manager
 * for that object once, and each method then looks up and invokes one named method on it. Failures
 * are logged and turned into a false, zero or empty result instead of propagating. If the policy
 * object could not be obtained, every later call fails that way.
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmailAccountPolicy {

    /**
     * Null when getEmailAccountPolicy could not be called; later methods then throw
     * NullPointerException inside their try and return their defaults.
     */
    private Object policy = null;

    EmailAccountPolicy(Object manager) {
        try {
            Method getEmailAccountPolicyMethod = manager.getClass().getMethod("getEmailAccountPolicy");
            policy = getEmailAccountPolicyMethod.invoke(manager);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
    }

    public boolean addAccount(
        String email, String signature, boolean isDefault,
        String recvProtocol, String recvAddress, int recvPort, String recvLogin, String recvPassword,
        boolean recvUseSsl, boolean recvUseTls, boolean recvAcceptAllCertificates,
        String sendProtocol, String sendAddress, int sendPort, String sendLogin, String sendPassword,
        boolean sendUseSsl, boolean sendUseTls, boolean sendAcceptAllCertificates
    ) {
        try {
            // The target signature orders its arguments differently from this method: email,
            // incoming server details, outgoing server details, then the three outgoing security
            // flags before the three incoming ones, then signature and default flag. Both this
            // class list and the argument list below must keep that order.
            Method addNewAccountMethod = policy.getClass().getMethod("addNewAccount",
                    String.class, String.class, String.class, int.class, String.class, String.class, String.class, String.class, int.class,
                    String.class, String.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class,
                    String.class, boolean.class
            );
            long accountId = (long) addNewAccountMethod.invoke(policy,
                    email, recvProtocol, recvAddress, recvPort, recvLogin, recvPassword, sendProtocol, sendAddress, sendPort,
                    sendLogin, sendPassword, sendUseSsl, sendUseTls, sendAcceptAllCertificates, recvUseSsl, recvUseTls, recvAcceptAllCertificates,
                    signature, isDefault
            );
            // A negative id means the account was not created, so no broadcast is sent; otherwise
            // success is reported only after the broadcast call also completes, since an exception
            // there returns false.
            if (accountId < 0) return false;
            Method sendAccountsChangedBroadcastMethod = policy.getClass().getMethod("sendAccountsChangedBroadcast");
            sendAccountsChangedBroadcastMethod.invoke(policy);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
            return false;
        }
        return true;
    }

    public boolean deleteAccount(long accountId) {
        boolean result = false;
        try {
            // The id is passed as a primitive long, matching the long.class lookup.
            Method deleteAccountMethod = policy.getClass().getMethod("deleteAccount", long.class);
            result = (boolean) deleteAccountMethod.invoke(policy, accountId);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    public java.util.List<EmailAccount> getAllAccounts() {
        List<EmailAccount> result;
        try {
            result = new ArrayList<EmailAccount>();
            Method getAllEmailAccountsMethod = policy.getClass().getMethod("getAllEmailAccounts");
            Object[] accounts = (Object[]) getAllEmailAccountsMethod.invoke(policy);
            // A null array leaves the new mutable list empty.
            if (accounts != null) {
                for (Object account: accounts) {
                    result.add(new EmailAccount(account));
                }
            }
        } catch (Exception e) {
            Utilities.logSamsungException(e);
            // On an exception the result is Collections.emptyList(), which rejects add, unlike the
            // ArrayList returned on success.
            result = Collections.emptyList();
        }
        return result;
    }

    public long getAccountId(String login, String address, String protocol) {
        // 0 doubles as the failure value, so it cannot be told apart from a returned id of 0.
        long result = 0;
        try {
            Method getAccountId = policy.getClass().getMethod("getAccountId", String.class, String.class, String.class);
            result = (long) getAccountId.invoke(policy, login, address, protocol);
        }
        catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }
}
