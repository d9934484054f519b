/*
 * Screen that asks the user to add an account of one type. The type and optional help text come as
 * intent extras, and the label and icon come from the matching authenticator. The begin button
 * passes the type to AddAccountClickListener. onNewIntent replaces the stored intent before
 * redrawing, so a reused instance shows the latest request, and without a type the activity
 * finishes.
 */
package com.wellelix.android.athena.plugin.accounts;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;

public class AccountsActivity extends Activity {
    /**
     * Package-private so that AddAccountClickListener can call addAccount on it.
     */
    AccountManager accountManager = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.accounts);
        accountManager = AccountManager.get(this);
        showAccountType();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showAccountType();
    }
    
    private void showAccountType() {
        String accountType = getIntent().getStringExtra("com.wellelix.android.athena.plugin.accounts.AccountsActivity.EXTRA_TYPE");
        
        if(accountType != null) {
            AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();
            AuthenticatorDescription description = null;
            String accountName = null;
            String userHelp = null;
            
            // Takes the first authenticator whose type matches. With no match the name falls back
            // to the raw type and the icon to the app icon.
            for(AuthenticatorDescription authenticator : authenticators) {
                if(accountType.equals(authenticator.type)) {
                    description = authenticator;
                    
                    break;
                }
            }
            
            if(description != null) {
                CharSequence label = getPackageManager().getText(description.packageName, description.labelId, null);
                accountName = (label == null) ? null : label.toString();
            }
            
            if(accountName == null || accountName.length() == 0) {
                accountName = accountType;
            }
            
            userHelp = getIntent().getStringExtra("com.wellelix.android.athena.plugin.accounts.AccountsActivity.EXTRA_HELP");
            
            if(userHelp == null || userHelp.length() == 0) {
                userHelp = getString(AppResources.StringIds.accounts_help);
            }
            
            // The account name fills a %s in the help text; "Add %s" with "Mail" gives "Add Mail".
            // If the format throws, the unformatted text is kept.
            try {
                userHelp = String.format(userHelp, accountName);
            }
            catch(Exception e) {
            }
            
            Drawable accountIcon = null;
            
            if(description != null) {
                accountIcon = getPackageManager().getDrawable(description.packageName, description.iconId, null);
            }
            
            if(accountIcon == null) {
                accountIcon = getResources().getDrawable(AppResources.DrawableIds.icon);
            }
            
            ((TextView)findViewById(AppResources.ViewIds.accounts_type)).setText(accountName);
            ((TextView)findViewById(AppResources.ViewIds.accounts_help)).setText(userHelp);
            ((ImageView)findViewById(AppResources.ViewIds.accounts_icon)).setImageDrawable(accountIcon);
            // A new listener is set on every call, so the button always uses the latest type.
            findViewById(AppResources.ViewIds.accounts_begin).setOnClickListener(new AddAccountClickListener(this, accountType));
        }
        else {
            finish();
        }
    }
}
