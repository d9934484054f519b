/* Stand-in for the outside engine API (interfaces of the loaded MSE engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.engine;

/** Opaque scan state. */
public interface MseScanState {
}
