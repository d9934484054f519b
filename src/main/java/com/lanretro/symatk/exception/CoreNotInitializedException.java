package com.lanretro.symatk.exception;

/**
 * <p>
 * The core has not been initialized.
 */
public class CoreNotInitializedException extends RuntimeException
{
}
