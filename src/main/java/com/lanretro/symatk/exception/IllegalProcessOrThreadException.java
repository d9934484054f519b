/*
 * Unchecked exception type with no fields or messages of its own.
 */
package com.lanretro.symatk.exception;

public class IllegalProcessOrThreadException extends RuntimeException
{
}
