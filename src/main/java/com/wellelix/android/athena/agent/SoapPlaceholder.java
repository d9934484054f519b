/*
 * Empty package-private class with no members or behavior.
 */
package com.wellelix.android.athena.agent;

class SoapPlaceholder {

}
