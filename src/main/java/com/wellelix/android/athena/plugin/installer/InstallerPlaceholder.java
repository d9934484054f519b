package com.wellelix.android.athena.plugin.installer;

/**
 * This class is a placeholder
 */
class InstallerPlaceholder
{

}
