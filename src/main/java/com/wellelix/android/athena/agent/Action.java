package com.wellelix.android.athena.agent;

/**
 * A user action offered to a plugin (AbstractCallback.canHandleAction/handleAction).
 */
public class Action {
}
