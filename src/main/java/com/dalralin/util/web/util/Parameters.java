package com.dalralin.util.web.util;

/** Request or session parameters, by name. */
public class Parameters {
	public Parameters() {
	}
}
