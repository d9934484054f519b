/*
 * Holds a certificate serial number as a decimal string, or null when unset, and compares serial
 * numbers with null treated as a value of its own.
 */
package com.lanretro.gfs;

import java.math.BigInteger;

/**
 * Simple means of performing comparisons and keeping track
 * of certificate serial numbers.
 */
public class SerialNumber
{
	private String value = null;
	
	public SerialNumber()
	{
		value = null;
	}
	
	public SerialNumber( BigInteger num )
	{
		value = num.toString();
	}
	
	public void copyFrom( SerialNumber _other )
	{
		if ( this != _other )
			value = _other.value;
	}
	
	public void setValue( String num )
	{
		value = num;
	}
	
	public String getValue()
	{
		return value;
	}
	
	/**
	 * An unset value on the other side acts as a wildcard and always matches; otherwise both
	 * values must be equal.
	 */
	public boolean matchesOrUnset( SerialNumber _other )
	{
		if ( _other.getValue() == null )
			return true;
    
    return equalsValue( _other );
	}
	
	public boolean equalsValue( SerialNumber _other )
	{
		if ( this.value == null && _other.value == null)
			return true;
		
		if ( (this.value == null && _other.value != null) ||
				 (this.value != null && _other.value == null ))
			return false;
			
		// Comparison is on the exact text, so "0100" and "100" differ even though they name the
		// same number.
		if ( this.value.length() != _other.value.length())
			return false;
		
		if ( this.value.compareTo( _other.value ) != 0 )
			return false;
		
		return true;
	}
  
  public void clear()
  {
    value = null;
  }
}
