/*
 * Property bag with a single Integer property, id 1, in PerformanceAttributeData.
 */
package com.lanretro.starmobile.stapler;

public interface ReputationPerformanceAttribute extends PropertyBag {
}
