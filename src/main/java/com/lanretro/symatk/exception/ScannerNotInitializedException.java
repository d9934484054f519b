package com.lanretro.symatk.exception;

/**
 * Thrown when accessing Scanner fields but scanner has not been initialized
 */
public class ScannerNotInitializedException extends RuntimeException
{
}
