package com.brivefen.wrap;

public class NativeUtility {
	
	static {
		// Loaded once when the class initializes; a missing library throws UnsatisfiedLinkError.
		System.loadLibrary("wrapcrypto");
	}
	
	public static native String pkcs7Verify(String pkcs7, String rootCa);	
}
