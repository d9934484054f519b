/*
 * Listener for the begin button. It asks AccountManager to add an account of the stored type, with
 * the activity as the place to show the authenticator's screens, then closes the activity. The
 * activity closes even if the call threw, and the call's exception is swallowed.
 */
package com.wellelix.android.athena.plugin.accounts;

import android.view.View;

class AddAccountClickListener implements View.OnClickListener {
    final AccountsActivity activity;
    final String accountType;
    
    AddAccountClickListener(AccountsActivity context, String type) {
        activity = context;
        accountType = type;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.accountManager.addAccount(accountType, null, null, null, activity, null, null);
        }
        catch(Exception e) {
        }
        activity.finish();
    }
}
