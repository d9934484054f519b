/*
 * Waits for the result of an AccountManager add-account request, reads the added account name from
 * the result bundle when it is there, logs the outcome, and then finishes the owning StubActivity.
 */
package com.wellelix.android.athena.host;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * AddAccountCallback logs the result of adding an account and then
 * finishes the stub activity.
 */
class AddAccountCallback implements AccountManagerCallback<Bundle> {
    final StubActivity activity;

    AddAccountCallback(StubActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        String accountNameAdded = null;
        boolean isAccountAdded = false;
        // getResult blocks until the request ends; a cancel, authenticator error or I/O error is
        // logged and leaves both values at their defaults.
        try {
            // If the future result contains AccountManager.KEY_ACCOUNT_NAME,
            // the account has been added successfully.
            Bundle result = future.getResult();
            // A bundle without the account name key is reported as not added rather than treated
            // as an error.
            if (result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                accountNameAdded = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                isAccountAdded = true;
            }
        }
        catch (OperationCanceledException x) {
            Log.e("EXAMPLECO MDM: StubActivity", "addAccount - failed", x);
        }
        catch (AuthenticatorException x) {
            Log.e("EXAMPLECO MDM: StubActivity", "addAccount - failed", x);
        }
        catch (IOException x) {
            Log.e("EXAMPLECO MDM: StubActivity", "addAccount - failed", x);
        }
        Log.d("EXAMPLECO MDM: StubActivity", "addAccount - isAccountAdded: " + isAccountAdded +
            ", accountNameAdded: " + accountNameAdded);
        // Reached after success and after each caught failure, so the stub activity closes either
        // way.
        this.activity.finish();
    }
}
