/*
 * Orders AuthenticatorDescription entries by their type string, ignoring case, so
 * getAuthenticatorInfo lists authenticators alphabetically by type.
 */
package com.wellelix.android.athena.plugin.accounts;

import android.accounts.AuthenticatorDescription;

import java.util.Comparator;

class AuthenticatorComparator implements Comparator {
	
	final AccountsManager owner;
	
	AuthenticatorComparator(AccountsManager accountsmanager1) {
		owner = accountsmanager1;
	}
	
	@Override
	public int compare(Object obj, Object obj1) {
		return compareTypes((AuthenticatorDescription)obj, (AuthenticatorDescription)obj1);
	}
	
	public int compareTypes(AuthenticatorDescription authenticatordescription, AuthenticatorDescription authenticatordescription1) {
		// For example, "com.b" against "COM.C" gives a negative result, so "com.b" sorts first.
		return authenticatordescription.type.compareToIgnoreCase(authenticatordescription1.type);
	}

}
