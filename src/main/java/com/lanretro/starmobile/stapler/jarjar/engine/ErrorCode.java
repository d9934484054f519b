/*
 * Classifies EngineException causes: invalid engine files, a failed hang workaround, or I/O.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

public enum ErrorCode {
    INVALID_ENGINE,
    HANG_WORKAROUND_ERROR,
    IO_ERROR
}
