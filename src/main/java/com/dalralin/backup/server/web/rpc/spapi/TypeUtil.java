/*
 * Boxes an int array into an Object array of Integers, e.g. {1, 3} to [1, 3], for XML-RPC values.
 */
package com.dalralin.backup.server.web.rpc.spapi;

public class TypeUtil {
	public static Object[] toObjectArray(int[] values) {
		Object[] r = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			r[i] = Integer.valueOf(values[i]);
		}
		return r;
	}
}
