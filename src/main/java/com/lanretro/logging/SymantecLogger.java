package com.lanretro.logging;

/**
 * The SDK's logger under the name its callers use: the static methods of com.lanretro.util.Logger.
 */
public class SymantecLogger extends com.lanretro.util.Logger {
}
