/*
 * Computes a file's MD5 digest as hex text, reading the whole file into memory at once.
 */
package com.lenovo.citynum;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyMD5 {

	/** The file's MD5 as 32 lowercase hex digits; null when it can't be read. */
	public static String md5sum(String filename) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(filename)));
			// Sign 1 keeps the digest positive, and %032x restores leading zeros, so a digest
			// starting 0x0a still begins "0a".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}
}
