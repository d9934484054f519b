/*
 * Declares an empty class with no fields or methods.
 */
package com.lanretro.starmobile.stapler.jarjar.mse.proxy.control;

public class MseProxyBase {
}
