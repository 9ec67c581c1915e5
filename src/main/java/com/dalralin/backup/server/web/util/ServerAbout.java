/*
 * Renders a plain-text report, one "name: value" line each, for a support bundle. It covers the
 * server type and product code from BUServer, the manifest implementation version, the local host
 * name, selected JVM and OS system properties, and processor and memory figures from Runtime.
 */
package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.BUServer;

import java.net.InetAddress;

/** What the support bundle tells about this server: its role, product code, host and JVM. */
public class ServerAbout {
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("server type: ").append(BUServer.getServerTypeName(BUServer.getServerType())).append('\n');
		b.append("product code: ").append(BUServer.getProductCode()).append('\n');
		// Without an implementation version in the manifest, this line prints "null".
		b.append("implementation: ").append(BUServer.class.getPackage().getImplementationVersion()).append('\n');
		try {
			b.append("host: ").append(InetAddress.getLocalHost().getHostName()).append('\n');
		} catch (Exception e) {
			// A failed host name lookup is written into the report instead of aborting it.
			b.append("host: ").append(e).append('\n');
		}
		for (String p : new String[] { "java.version", "java.vendor", "java.vm.name", "os.name", "os.version", "os.arch" }) {
			b.append(p).append(": ").append(System.getProperty(p)).append('\n');
		}
		Runtime r = Runtime.getRuntime();
		b.append("processors: ").append(r.availableProcessors()).append('\n');
		// Memory figures are in bytes, as Runtime reports them.
		b.append("memory: ").append(r.totalMemory()).append(" total, ").append(r.freeMemory()).append(" free, ")
				.append(r.maxMemory()).append(" max\n");
		return b.toString();
	}
}
