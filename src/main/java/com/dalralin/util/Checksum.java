/*
 * Wraps one MD5 MessageDigest: update feeds bytes in, and either digest call finishes the hash and
 * resets the state for the next block.
 */
package com.dalralin.util;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 16-byte block digest (MD5) of block data. */
public class Checksum {
	private final MessageDigest md;

	public Checksum() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void reset() {
		md.reset();
	}

	public void update(byte[] b) {
		md.update(b);
	}

	public void update(byte[] b, int off, int len) {
		md.update(b, off, len);
	}

	public byte[] digest() {
		return md.digest();
	}

	/**
	 * Writes the 16-byte hash into buf at off and returns 16; a len below 16 throws
	 * DigestException.
	 */
	public int digest(byte[] buf, int off, int len) throws DigestException {
		return md.digest(buf, off, len);
	}
}
