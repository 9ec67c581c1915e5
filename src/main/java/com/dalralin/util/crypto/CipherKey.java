/*
 * Holds a 32-byte AES key, a 16-byte IV and a mode number, made from random bytes, unwrapped from
 * an RSA-encrypted blob, or derived from a passphrase. CryptoUtil reads key and iv directly to
 * build ciphers, and encrypt and the RSA constructor share a 49-byte layout: mode byte, key, IV.
 * An empty salt and zero iterations mark a key that was not derived from a passphrase.
 */
package com.dalralin.util.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.dalralin.util.BinaryIO;

/** A symmetric key (AES-256, CBC, fixed IV per key) with its mode; random, derived from a passphrase, or received under RSA. */
public class CipherKey {
	static final String CIPHER = "AES/CBC/PKCS5Padding";
	static final String KEY_CIPHER = "RSA/ECB/PKCS1Padding";
	private static final int KEY_BYTES = 32;
	private static final int IV_BYTES = 16;

	private final int mode;
	final byte[] key;
	final byte[] iv;
	private final byte[] salt;
	private final int iterations;

	/** A new random key of the given mode, drawn from len random bytes. */
	public CipherKey(int mode, int len) throws CryptoException {
		byte[] material = new byte[len];
		new SecureRandom().nextBytes(material);
		// SHA-512 yields 64 bytes; bytes 0 to 31 become the key and 32 to 47 the IV.
		byte[] bytes = hash("SHA-512", material);
		this.mode = mode;
		this.key = Arrays.copyOfRange(bytes, 0, KEY_BYTES);
		this.iv = Arrays.copyOfRange(bytes, KEY_BYTES, KEY_BYTES + IV_BYTES);
		this.salt = new byte[0];
		this.iterations = 0;
	}

	/** Decrypts a key that {@link #encrypt(PublicKey)} produced. */
	public CipherKey(PrivateKey privateKey, byte[] buf, int off, int len) throws CryptoException {
		byte[] blob;
		try {
			Cipher rsa = Cipher.getInstance(KEY_CIPHER);
			rsa.init(Cipher.DECRYPT_MODE, privateKey);
			blob = rsa.doFinal(buf, off, len);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot decrypt cipher key", e);
		}
		// Only the 49-byte layout that encrypt writes is accepted.
		if (blob.length != 1 + KEY_BYTES + IV_BYTES) {
			throw new CryptoException("bad cipher key length " + blob.length);
		}
		// The byte is sign-extended, so only modes 0 to 127 come back unchanged; mode 200 would
		// come back as -56.
		this.mode = blob[0];
		this.key = Arrays.copyOfRange(blob, 1, 1 + KEY_BYTES);
		this.iv = Arrays.copyOfRange(blob, 1 + KEY_BYTES, blob.length);
		this.salt = new byte[0];
		this.iterations = 0;
	}

	/** Derives a mode-1 key from a passphrase (PBKDF2 with HMAC-SHA256). */
	CipherKey(char[] passphrase, byte[] salt, int iterations) throws CryptoException {
		byte[] bytes;
		try {
			// Asks for 384 bits, 48 bytes, split into key and IV like the random key; the same
			// passphrase, salt and iterations always give the same key and IV.
			PBEKeySpec spec = new PBEKeySpec(passphrase, salt, iterations, (KEY_BYTES + IV_BYTES) * 8);
			bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot derive cipher key", e);
		}
		this.mode = 1;
		this.key = Arrays.copyOfRange(bytes, 0, KEY_BYTES);
		this.iv = Arrays.copyOfRange(bytes, KEY_BYTES, KEY_BYTES + IV_BYTES);
		this.salt = salt;
		this.iterations = iterations;
	}

	static byte[] hash(String algorithm, byte[] data) throws CryptoException {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (GeneralSecurityException e) {
			// The algorithm name becomes the message.
			throw new CryptoException(algorithm, e);
		}
	}

	/** This key (mode, key, IV) encrypted with an RSA public key. */
	public byte[] encrypt(PublicKey publicKey) throws CryptoException {
		byte[] blob = new byte[1 + KEY_BYTES + IV_BYTES];
		blob[0] = (byte) mode;
		System.arraycopy(key, 0, blob, 1, KEY_BYTES);
		System.arraycopy(iv, 0, blob, 1 + KEY_BYTES, IV_BYTES);
		try {
			Cipher rsa = Cipher.getInstance(KEY_CIPHER);
			rsa.init(Cipher.ENCRYPT_MODE, publicKey);
			// The 49-byte blob fits in one block under a 2048-bit RSA key with PKCS#1 padding.
			return rsa.doFinal(blob);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot encrypt cipher key", e);
		} finally {
			// Zeroes the plain key copy in blob, on success or failure.
			Arrays.fill(blob, (byte) 0);
		}
	}

	public byte[] encodeKey(PublicKey publicKey) throws CryptoException {
		return encrypt(publicKey);
	}

	public boolean matches(CipherKey other) {
		// Salt and iterations are not compared, so a derived key matches an unwrapped key with the
		// same bytes and mode.
		return other != null && mode == other.mode && Arrays.equals(key, other.key) && Arrays.equals(iv, other.iv);
	}

	public int getMode() {
		return mode;
	}

	public int getBlockSize() {
		// Equals the AES block size, 16 bytes.
		return IV_BYTES;
	}

	public String getCipherName() {
		return CIPHER;
	}

	public int getKeyLength() {
		return KEY_BYTES * 8;
	}

	public String getKeyHash() {
		try {
			// Shows a SHA-256 of the key rather than the key itself, which toString also relies
			// on.
			return BinaryIO.toHex(hash("SHA-256", key));
		} catch (CryptoException e) {
			return "";
		}
	}

	public String getKeySalt() {
		return BinaryIO.toHex(salt);
	}

	public int getIterations() {
		return iterations;
	}

	@Override
	public String toString() {
		return "mode " + mode + ", " + CIPHER + ", " + getKeyLength() + " bits, key hash " + getKeyHash()
				+ ", salt " + getKeySalt() + ", iterations " + iterations;
	}
}
