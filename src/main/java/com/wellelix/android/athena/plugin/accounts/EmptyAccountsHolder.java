/*
 * Empty package-private class with no members or behaviour.
 */
package com.wellelix.android.athena.plugin.accounts;

class EmptyAccountsHolder {
}
