package com.wellelix.android.athena.plugin.updater;

/* package */ class Placeholder {
}
