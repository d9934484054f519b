/*
 * Property bag of performance values; PerformanceData admits ids 1 to 7.
 */
package com.lanretro.starmobile.stapler;

public interface ReputationPerformance extends PropertyBag {
}
