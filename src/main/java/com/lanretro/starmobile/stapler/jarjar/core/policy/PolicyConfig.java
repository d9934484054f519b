/*
 * Adds an identifier setter to the shared log channel; subclasses decide how identifier and tag
 * relate.
 */
package com.lanretro.starmobile.stapler.jarjar.core.policy;

import com.lanretro.starmobile.stapler.jarjar.common.logging.AbstractLogChannel;

/**
 * A log channel named by an identifier.
 */
public abstract class PolicyConfig extends AbstractLogChannel {
    public abstract void setIdentifier(String id);
}
