/*
 * Accepts XML-RPC credentials only for a stored user who is a superuser and whose password passes
 * authorize, looking the user up by username through the peer client factory. The inherited
 * fixed-credential check is not called. Lookup failures are turned into XmlRpcExceptions through
 * RpcErrors, which keeps the original exception class and cause.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.xmlrpc.RpcErrors;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class SuperUserAuthHandler extends BasicAuthHandler {

	private static Logger logger = Logger.getLogger(SuperUserAuthHandler.class.getName());

	@Override
	public boolean authenticate(String username, String password)
			throws XmlRpcException {
		try {
			User user = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
			// isSuperUser is checked first, so a regular user is rejected even with the correct
			// password, and authorize is never called for them.
			return user.isSuperUser() && user.authorize(password);
		} catch (OMException e) {
			String eMsg = e.getMessage();
			// A null message is replaced so that the concatenated text never ends in the word
			// null.
			if (eMsg == null) {
				eMsg = "";
			}
			throw RpcErrors.create(e.getClass(), decode("") + eMsg, e);
		} catch (OMNotFoundException e) {
			// A missing user gets its own message built around the username that was requested.
			throw RpcErrors.create(e.getClass(), decode("") + username + decode(""), e);
		} catch (ServerException e) {
			String eMsg = e.getMessage();
			if (eMsg == null) {
				eMsg = "";
			}
			throw RpcErrors.create(e.getClass(), decode("") + eMsg, e);
		}
	}

	// Decodes an obfuscated string literal.
	private static String decode(String str) {
		// Same per-index XOR scheme as BasicAuthHandler's routine, but with its own five
		// constants.
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++)
			switch (i % 5) {
				case 0:
					chars[i] = (char) (chars[i] ^ 0x50);
					break;
				case 1:
					chars[i] = (char) (chars[i] ^ 0x29);
					break;
				case 2:
					chars[i] = (char) (chars[i] ^ 0x60);
					break;
				case 3:
					chars[i] = (char) (chars[i] ^ 0x63);
					break;
				default:
					chars[i] = (char) (chars[i] ^ 0x71);
			}
		return new String(chars).intern();
	}
}
