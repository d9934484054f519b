/*
 * Declares an empty public class with no members.
 */
package com.lanretro.starmobile.stapler.jarjar.beryllium.proxy.logging;

public class Placeholder {
}
