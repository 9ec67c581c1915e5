/*
 * Chooses how outgoing XML-RPC values are serialized, with special cases for Records and Long that
 * depend on whether the stream config allows extensions. A Records object goes through Java
 * serialization when extensions are on and fails with an extension error when they are off. A Long
 * is written as a double when extensions are off, and every other value falls back to the
 * library's default choice.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.om.Records;

import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcExtensionException;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.serializer.DoubleSerializer;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.xml.sax.SAXException;

public class RecordsTypeFactory extends TypeFactoryImpl {

	/**
	 * Message for the extension error, computed once when the class loads.
	 */
	private static final String unsupportedMessage = decode("");

	public RecordsTypeFactory(XmlRpcController pController) {
		super(pController);
	}

	@Override
	public TypeSerializer getSerializer(XmlRpcStreamConfig pConfig, Object pObject)
			throws SAXException {
		// The null checks are redundant with instanceof, which is already false for null, so null
		// values reach the default serializer.
		if (pObject != null && pObject instanceof Records) {
			if (pConfig.isEnabledForExtensions()) {
				return new SerializableSerializer();
			}
			throw new SAXException(new XmlRpcExtensionException(unsupportedMessage));
		}

		// Standard XML-RPC has no 64-bit integer type, so without extensions a Long is sent as a
		// double; with extensions on, the default serializer handles it.
		if (pObject != null && pObject instanceof Long && !pConfig.isEnabledForExtensions()) {
			return new DoubleSerializer();
		}
		return super.getSerializer(pConfig, pObject);
	}

	// Decodes an obfuscated string literal.
	private static String decode(String str) {
		// Same per-index XOR scheme as the other routines in this package, but with its own five
		// constants.
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++)
			switch (i % 5) {
				case 0:
					chars[i] = (char) (chars[i] ^ 0x3E);
					break;
				case 1:
					chars[i] = (char) (chars[i] ^ 0x2);
					break;
				case 2:
					chars[i] = (char) (chars[i] ^ 0x59);
					break;
				case 3:
					chars[i] = (char) (chars[i] ^ 0x17);
					break;
				default:
					chars[i] = (char) (chars[i] ^ 0x15);
			}
		return new String(chars).intern();
	}
}
