/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.wellelix.android.athena.plugin.policy;

class PolicyPlaceholder {
}
