/*
 * Turns a Serializable object into a string and back, using Java object serialization for the
 * bytes and toHex/fromHex for the text. Each byte becomes two letters from 'a' to 'p', one per
 * nibble: e.g. byte 0x3C gives "dm", and byte -1 gives "pp" because the 0xf masks drop the sign
 * extension. A null object serializes to an empty string, and a null or empty string deserializes
 * to null. Any exception during either direction reaches the caller as an IOException carrying the
 * original as its cause. Only output of serializeToHex is valid input for deserializeFromHex.
 */
package com.wellelix.android.athena.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

//----------------------------------------------------------------------------
//
//	Serializer -- Utility class that manages the process of
//		serializing a class to/from a hex string.
//
//----------------------------------------------------------------------------
public class Serializer
	{
	//
	//	ExceptionWrapper -- Helper class that allows for any Exception to
	//		be wrapped in an IOException via chaining
	//
	private static class ExceptionWrapper
		{
		/**
		 * Builds an IOException whose message ends with the cause's message in brackets, then
		 * gives it the cause's stack trace and chains the cause.
		 */
		public static IOException wrap(String message, Throwable e)
			{
			// Create the exception and preserve stack trace
			IOException r = new IOException(message + " [" + e.getMessage() + "]");
			// Copying the trace makes the new exception point at where the underlying failure
			// happened rather than at this helper.
			r.setStackTrace(e.getStackTrace());
			// initCause succeeds here because the message-only IOException constructor leaves the
			// cause unset.
			r.initCause(e);
			return (r);
			}
		}

	//
	// serializeToHex
	//
	public static String serializeToHex(Serializable object) throws java.io.IOException
    {
		// If there is nothing to serialize we default to an empty string
		String result = "";

		// if it is an object of some type
		if (object != null)
			{
			// Try the serialization
			try {

				// Create the internal storage
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Write the object
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				// Writing fails with an exception if anything reachable from object is not
				// serializable; the catch below converts it.
				oos.writeObject(object);

				// Cleanup
				oos.close();

				// Get the string value
				result = toHex(baos.toByteArray());

				// Any error
				} catch (Exception e)
					{
					// Catching Exception means runtime failures also reach the caller as
					// IOException.
					throw ExceptionWrapper.wrap("Serialization error: " + e.getMessage(), e);
					}
			}

		// Return the hex string
		return (result);
    }

	//
	//	deserializeFromHex
	//
	public static Object deserializeFromHex(String hexString) throws java.io.IOException
    {
		// Create a placeholder that will be returned
		Object object = null;

		// With string data try the deserialization
		if (hexString != null && hexString.length() != 0)
			{
			// Try the deserialization
			try {

				// Create a stream that the data will be extracted from
				ByteArrayInputStream bais =
					new ByteArrayInputStream(fromHex(hexString));

				// Read from the stream
				ObjectInputStream ois = new ObjectInputStream(bais);
				// Reading needs every class in the serialized graph to be loadable; a missing
				// class, corrupt bytes, or an odd-length string that makes fromHex index past the
				// end all land in the catch below.
				object = ois.readObject();

				// Any error
				} catch (Exception e)
					{
					// As in serialization, every failure is rethrown as an IOException with the
					// original chained.
					throw ExceptionWrapper.wrap("Deserialization error: " + e.getMessage(), e);
					}
			}

		// Return the result
		return (object);
    }

	//
	//	toHex
	//	This convenience method will take a byte array and convert
	//	it to a hex string for storage as a text value.
	//	We use 'a' for 0.  This value can be looked up in an ascii table.
	//
	public static String toHex(byte []array)
    {
		// If no array
		if (array == null)
		  return (null);

		// Build the result
		StringBuffer buf = new StringBuffer();

		// Extract each byte and store as a/b characters
		for  (int i=0; i<array.length; i++)
			{
			// Store the high nybble as a letter a, b, c, d...
			buf.append((char)((array[i] >> 4 & 0xf) + 'a'));
			// Store the low nybble the same way.
			buf.append((char)((array[i] & 0xf) + 'a'));
			}

	    // Return the hex string
	    return (buf.toString());
    }

	//
	//	fromHex
	//	This method will take a string and convert it into a byte array
	//	for conversion back to an object.
	//	We use 'a' for 0.  This value can be looked up in an ascii table.
	//
	public static byte[] fromHex(String hexString)
	  {
		// If no string, this will be a null array
		byte []array = null;

		// If a string was present
		if (hexString != null)
			{
			// The length of the array will be a byte for every 2 characters
			array = new byte[hexString.length()/2];

			// Go through the string and restore each byte
			for  (int i=0; i<hexString.length(); i+=2)
				{
				// Set the high nybble
				array[i/2]=(byte)((hexString.charAt(i)-'a')<<4);
				// Add the low nybble
				array[i/2]+=(byte)(hexString.charAt(i+1)-'a');
				}
			}

	    // Return the array
	    return (array);
	  }

	} // End class Serializer
