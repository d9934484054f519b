/*
 * Validation failure exception carrying a routine-prefixed message from GfsException.
 */
package com.lanretro.gfs;

public class GfsValidationException extends GfsException
{
	GfsValidationException(String routine, String msg){ super(routine, msg); }
}
