package com.lanretro.starmobile.stapler.util;

/**
 * Per-query cache slot of the merge classes; they create one and keep nothing in it yet.
 */
public final class ReputationCache {
}
