/*
 * Builds AES/CBC ciphers from CipherKeys, derives passphrase keys, and moves RSA key pairs between
 * objects, MIME Base64 text and passphrase-encrypted bytes. A private key alone is enough to
 * rebuild its pair, because the public key is recomputed from its modulus and exponent. The
 * server's pair is read once from a key file and kept in a static field.
 */
package com.dalralin.util.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** RSA key pairs as text, passphrase-protected private keys, and AES ciphers for {@link CipherKey}s. */
public class CryptoUtil {
	/** System property naming the key file that {@link #loadKeyPair()} reads: the one FLDriver sets, whose name is blank. */
	private static final String KEY_FILE_PROPERTY = "";
	private static final int DEFAULT_KEY_BITS = 2048;
	private static final int ITERATIONS = 10000;
	private static final int SALT_BYTES = 16;
	private static KeyPair serverKeyPair;

	/** Bytes a cipher of the given mode may add to a block (mode 1: one AES block of padding). */
	public static int getOverheadSize(int mode) {
		// PKCS#5 padding adds 1 to 16 bytes, so 32 plain bytes become 48 in mode 1.
		return mode == 1 ? 16 : 0;
	}

	public static int getOverhead(int mode) {
		return getOverheadSize(mode);
	}

	/**
	 * Returns a new Cipher on each call, since a Cipher holds stream state; a null key throws
	 * CryptoException.
	 */
	public static Cipher createCipher(CipherKey key, boolean encrypt) throws CryptoException {
		if (key == null) {
			throw new CryptoException("no cipher key");
		}
		try {
			Cipher cipher = Cipher.getInstance(CipherKey.CIPHER);
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.key, "AES"), new IvParameterSpec(key.iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot create cipher", e);
		}
	}

	/** The key of a key pair and a passphrase: the same pair and passphrase always give the same key. */
	public static CipherKey createCipherKey(KeyPair pair, String passphrase) throws CryptoException {
		// The salt is the first 16 bytes of SHA-256 of the public key's encoding, so no salt has
		// to be stored; a null passphrase throws NullPointerException.
		byte[] salt = Arrays.copyOf(CipherKey.hash("SHA-256", pair.getPublic().getEncoded()), SALT_BYTES);
		return new CipherKey(passphrase.toCharArray(), salt, ITERATIONS);
	}

	public static KeyPair generateKeyPair(int bits) throws CryptoException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(bits, new SecureRandom());
			return generator.generateKeyPair();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CryptoException("cannot generate key pair", e);
		}
	}

	public static KeyPair generateDefaultKeyPair() throws CryptoException {
		return generateKeyPair(DEFAULT_KEY_BITS);
	}

	public static KeyPair generateKeyPair() throws CryptoException {
		return generateDefaultKeyPair();
	}

	public static String encodePrivateKey(PrivateKey key) {
		// The MIME encoder breaks lines at 76 characters; the matching decoder skips line breaks,
		// and trim drops outer whitespace.
		return Base64.getMimeEncoder().encodeToString(key.getEncoded());
	}

	public static String encodePublicKey(PublicKey key) throws CryptoException {
		return Base64.getMimeEncoder().encodeToString(key.getEncoded());
	}

	public static PublicKey decodePublicKey(String text) throws CryptoException {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(text.trim())));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CryptoException("bad public key", e);
		}
	}

	public static PublicKey createPublicKey(BigInteger modulus, long exponent) throws CryptoException {
		try {
			// The exponent is passed as a long, 65537 for example.
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(exponent)));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("bad public key", e);
		}
	}

	public static RSAPublicKeySpec getRSAPublicKeySpec(PublicKey key) throws CryptoException {
		try {
			return KeyFactory.getInstance("RSA").getKeySpec(key, RSAPublicKeySpec.class);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("not an RSA public key", e);
		}
	}

	/** The key pair of a private key in the text {@link #encodePrivateKey} wrote. */
	public static KeyPair decodeKeyPair(String text) throws CryptoException {
		try {
			return toKeyPair(Base64.getMimeDecoder().decode(text.trim()));
		} catch (IllegalArgumentException e) {
			throw new CryptoException("bad private key", e);
		}
	}

	public static KeyPair readKeyPair(String text) throws CryptoException {
		return decodeKeyPair(text);
	}

	private static KeyPair toKeyPair(byte[] pkcs8) throws CryptoException {
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			// A key without CRT parts fails the cast and is reported as a bad private key.
			RSAPrivateCrtKey key = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			// The public key is rebuilt from the private key's modulus and public exponent.
			return new KeyPair(factory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new CryptoException("bad private key", e);
		}
	}

	/** The private key encrypted under a passphrase: a random salt, then the AES-encrypted key. */
	public static byte[] encryptPrivateKey(PrivateKey key, char[] passphrase) throws CryptoException {
		byte[] salt = new byte[SALT_BYTES];
		// A fresh salt on every call makes each result differ, even for the same key and
		// passphrase.
		new SecureRandom().nextBytes(salt);
		try {
			byte[] body = createCipher(new CipherKey(passphrase, salt, ITERATIONS), true).doFinal(key.getEncoded());
			// Layout: 16 salt bytes, then the ciphertext; a 1000-byte encoded key pads to 1008 and
			// gives 1024 bytes.
			byte[] out = Arrays.copyOf(salt, SALT_BYTES + body.length);
			System.arraycopy(body, 0, out, SALT_BYTES, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot encrypt private key", e);
		}
	}

	/** The key pair of a private key that {@link #encryptPrivateKey} encrypted; a wrong passphrase fails. */
	public static KeyPair decryptKeyPair(byte[] data, char[] passphrase) throws CryptoException {
		// Anything not longer than the salt has no ciphertext.
		if (data.length <= SALT_BYTES) {
			throw new CryptoException("encrypted private key too short");
		}
		try {
			// The key is derived again from the stored salt and the same iteration count that
			// encryptPrivateKey used.
			Cipher cipher = createCipher(new CipherKey(passphrase, Arrays.copyOf(data, SALT_BYTES), ITERATIONS), false);
			// A wrong passphrase usually fails the padding check; bytes that decrypt but do not
			// parse fail in toKeyPair, whose CryptoException passes through unchanged.
			return toKeyPair(cipher.doFinal(data, SALT_BYTES, data.length - SALT_BYTES));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("wrong passphrase or damaged private key", e);
		}
	}

	/** The key pair in the key file that the System property {@link #KEY_FILE_PROPERTY} names. */
	public static KeyPair loadKeyPair() throws CryptoException {
		String path = System.getProperty(KEY_FILE_PROPERTY);
		if (path == null) {
			throw new CryptoException("no key file set in " + KEY_FILE_PROPERTY);
		}
		try {
			// The file is read as text in the platform's default charset.
			return decodeKeyPair(new String(Files.readAllBytes(Paths.get(path))));
		} catch (IOException e) {
			throw new CryptoException("cannot read key file " + path, e);
		}
	}

	/** The server's key pair, loaded once by {@link #loadKeyPair()}. */
	public static synchronized KeyPair getKeyPair() throws CryptoException {
		// A failed load leaves the field null, so the next call tries again.
		if (serverKeyPair == null) {
			serverKeyPair = loadKeyPair();
		}
		return serverKeyPair;
	}
}
