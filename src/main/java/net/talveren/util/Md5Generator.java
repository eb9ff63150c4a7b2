/*
 * Computes MD5 hex digests of a string with a salt appended. SALT is built once, when the class
 * loads, by writing a prefix and then interleaving two character arrays.
 */
package net.talveren.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Generator {
	private static final String SALT_PREFIX="SALT_PREFIX_PLACEHOLDER";

	private static final char [] SALT_EVEN = new char [] {'0','0','0','0','0','0','0','0'};
	private static final char [] SALT_ODD = new char [] {'0','0','0','0','0','0','0','0'};
	
	/**
	 * The arrays must be declared above this line so they are initialised before generateSalt
	 * reads them.
	 */
	public static final String SALT=Md5Generator.generateSalt(SALT_ODD, SALT_EVEN, SALT_PREFIX);
	
	public static String generateMd5(String srcString, String saltStr) {
		String result = "";
	    try {
	      byte[] src = (srcString + saltStr).getBytes();
	      MessageDigest md5 = MessageDigest.getInstance("MD5");
	      md5.update(src, 0, src.length);
	      BigInteger bigint = new BigInteger(1, md5.digest());
	      // toString(16) drops leading zeros, so the loop pads the result back to 32 hex
	      // characters.
	      StringBuffer buf = new StringBuffer(bigint.toString(16));
	      while (buf.length() < 32) {
	        buf.insert(0, '0');
	      }
	      result = buf.toString();
	    } catch (NoSuchAlgorithmException e) {
	    }
	    // Returns "" if MD5 is unavailable.
	    return result;
	}
	
	public static String generateSalt(char [] saltOdd, char [] saltEven, String saltPrefix) {
	  StringBuffer buf = new StringBuffer(saltPrefix);
	  // Pairs go odd then even, and extra characters in the longer array are dropped: prefix "p",
	  // odd {a,b,c} and even {x,y} give "paxby".
	  int size = Math.min(saltOdd.length, saltEven.length);
	  for (int i = 0; i < size; i++) {
	    buf.append(saltOdd[i]).append(saltEven[i]);
	  }
	  return buf.toString();
	}
}
