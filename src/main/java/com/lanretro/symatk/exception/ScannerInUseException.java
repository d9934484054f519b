package com.lanretro.symatk.exception;

/**
 * Thrown when a scan is already in progress
 */
public class ScannerInUseException extends RuntimeException
{
}
