/*
 * Security part of a reputation: id 1 score, id 2 its band, id 4 threats.
 */
package com.lanretro.starmobile.stapler;

public interface ReputationSecurity extends PropertyBag {
}
