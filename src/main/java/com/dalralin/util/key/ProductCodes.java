/*
 * Gives a product code as decimal text.
 */
package com.dalralin.util.key;

public class ProductCodes {
	public static String format(long productCode) {
		return Long.toString(productCode);
	}
}
