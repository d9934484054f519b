package com.wellelix.android.athena.host;

// placeholder
class Placeholder {
}
