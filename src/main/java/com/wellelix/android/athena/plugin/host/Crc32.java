package com.wellelix.android.athena.plugin.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Computes CRC-32 over a whole file using the reflected, least-significant-bit-first form, with an
 * initial value and final XOR of 0xffffffff.
 */
public class Crc32 {
	
	public static int[] crcTable =  new int[256];
	private static Crc32 instance = null;

	private Crc32() {
		buildCrcTable();
	}

	public static Crc32 getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new Crc32();
			return instance;
		}
	}
	
	/**
	 * Mirrors the low bitswide bits of inval and drops higher bits. For example, reverseBits(0x03,
	 * 4) = 0xC and reverseBits(1, 8) = 0x80.
	 */
	public static int reverseBits(int inval, byte bitswide) {
		int ret = 0;
		int i = 0;    
		// Start checking.. each bit in inval, starting with the least significant.
		for(i =1; i<   (bitswide +1);   i= i+1) {        
			if ( (inval & 0x01) != 0) {
				// Found a 1.. set the mirrored bit on the result.
				ret = 
						ret | ( 0x01 <<  (bitswide - i) );    
			}    
			inval = inval >>> 1;
		}
		return ret;
	}
	
	/**
	 * Each entry is built most-significant-bit first, then mirrored to 32 bits, giving the
	 * reflected table that checksumFile expects.
	 */
	public static void  buildCrcTable() {
		//Setup the crc lookup table by processing all 256 possible bytes
		//     with the CRC-32 polynomial.
		for (int i = 0; i <= 255 ; i++) {
			//Reverse the byte and place it in the high order byte of crcTable[i].
			crcTable[i] = reverseBits(i, (byte) 8) << 24;
			for (int j = 0; j < 8; j++) {
				crcTable[i] = (crcTable[i] << 1) ^ (((crcTable[i] &  0x80000000) == 0) ? 0 : 0x04c11db7);
			}
			crcTable[i] = reverseBits(crcTable[i], (byte) 32);
		}
	}
	
	/**
	 * Returns lowercase hex without leading zeros, so 0x00ab gives "ab". Returns null if the file
	 * cannot be opened or read.
	 */
	public String checksumFile (String filename) {
		long i = 0;
		long len = 0; 
		int c = 0xffffffff;
		byte[] exeByteArray = null;
		String checkSumHex = null;

		try {
			FileInputStream fin = new
			FileInputStream(filename);
			File exeFile = new File(filename);

			len = exeFile.length();

			exeByteArray = new byte[(int) len];
			fin.read(exeByteArray);
			fin.close();        

			// The & 0xff removes the sign extension of negative bytes before indexing.
			for (i=0; i<len; i++) {
				c =
						(c >>> 8) 
						^ crcTable[(c ^
								(int)exeByteArray[(int)i])&0xff];
			}
			checkSumHex = Integer.toHexString(c^0xffffffff);
        
		} catch (FileNotFoundException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}       

		return checkSumHex;
	} 
}
