/*
 * Checks XML-RPC credentials by comparing both the username and the password with fixed strings
 * that the private XOR routine builds at runtime, after logging the username at debug level.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.xmlrpc.CredentialsAuthHandler;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class BasicAuthHandler extends CredentialsAuthHandler {

	private static Logger logger = Logger.getLogger(BasicAuthHandler.class.getName());

	@Override
	public boolean authenticate(String username, String password)
			throws XmlRpcException {
		if (logger.isDebugEnabled()) {
			logger.debug(decode("") + username);
		}
		// Both comparisons must match; a null username or password just makes equals return false
		// rather than throwing.
		return decode("").equals(username) && decode("").equals(password);
	}

	// Decodes an obfuscated string literal.
	private static String decode(String str) {
		// Each character is XORed with one of five constants chosen by its index modulo 5, so
		// index 7 uses the third constant (7 % 5 = 2), and the result is interned.
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++)
			switch (i % 5) {
				case 0:
					chars[i] = (char) (chars[i] ^ 0x48);
					break;
				case 1:
					chars[i] = (char) (chars[i] ^ 0x1B);
					break;
				case 2:
					chars[i] = (char) (chars[i] ^ 0x6);
					break;
				case 3:
					chars[i] = (char) (chars[i] ^ 0x56);
					break;
				default:
					chars[i] = (char) (chars[i] ^ 0x36);
			}
		return new String(chars).intern();
	}
}
