package com.lanretro.logging;

/**
 * The SDK's logger under this package's name: the static methods of com.lanretro.util.Logger.
 */
public class Logger extends com.lanretro.util.Logger {
}
