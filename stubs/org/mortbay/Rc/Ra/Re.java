// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.jetty.servlet.HashSessionManager.
package org.mortbay.Rc.Ra;

import java.security.SecureRandom;

import org.mortbay.jetty.servlet.HashSessionManager;

public class Re extends HashSessionManager {
	public Re(SecureRandom random) {
		super(random);
	}
}
