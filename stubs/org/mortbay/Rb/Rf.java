// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.http.EOFException.
package org.mortbay.Rb;

import org.mortbay.http.EOFException;

public class Rf extends EOFException {
}
