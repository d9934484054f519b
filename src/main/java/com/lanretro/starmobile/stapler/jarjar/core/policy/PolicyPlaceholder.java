/*
 * Routes setTag into setIdentifier, so a subclass only has to store the identifier.
 */
package com.lanretro.starmobile.stapler.jarjar.core.policy;

/**
 * The channel's tag is its identifier.
 */
public abstract class PolicyPlaceholder extends PolicyConfig {
    @Override
    public void setTag(String tag) {
        setIdentifier(tag);
    }
}
