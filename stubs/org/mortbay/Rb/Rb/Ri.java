// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.http.handler.NotFoundHandler.
package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.NotFoundHandler;

public class Ri extends NotFoundHandler {
}
