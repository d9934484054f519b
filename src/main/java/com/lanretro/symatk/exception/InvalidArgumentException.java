package com.lanretro.symatk.exception;

/**
 * <p>
 * One of the arguments is either not as expected, or incompatible with another
 * argument.
 * </p>
 */
public class InvalidArgumentException extends RuntimeException 
{
}
