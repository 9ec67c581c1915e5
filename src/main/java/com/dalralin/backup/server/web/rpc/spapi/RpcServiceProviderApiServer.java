/*
 * Sets up the service-provider XML-RPC server through the hooks that KeystoreSettings defines. It
 * supplies a servlet handler that maps RpcServiceProviderApiServlet at a fixed context path, a
 * plain HTTP listener on port 8084, and an SSL listener on port 8085 only when a system property
 * is set to true. The context path, the default server name, the servlet name and the property
 * name are decoded once when the class loads.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.rpc.ListenerConfig;
import com.dalralin.backup.server.web.rpc.KeystoreSettings;
import com.dalralin.util.SslKeyStores;

import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

public class RpcServiceProviderApiServer 
    extends KeystoreSettings 
{
    public static final int XML_RPC_SP_API_SERVER_PORT = 8084;
    public static final int XML_RPC_SP_API_SSL_SERVER_PORT = 8085;
    public static final String XML_RPC_SP_API_CONTEXT;
    private static final String[] strings;

    // Strings are kept encoded and decoded once when the class is loaded.
    static {
        XML_RPC_SP_API_CONTEXT = decode("");
        final String[] decoded = new String[3];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decode("");
        }
        strings = decoded;
    }
    
    public RpcServiceProviderApiServer(final String name) {
        super(name);
    }
    
    /**
     * Uses a decoded default name for the base class.
     */
    public RpcServiceProviderApiServer() {
        super(RpcServiceProviderApiServer.strings[0]);
    }
    
    @Override
    protected ServletHandler createServletHandler() {
        final ServletHandler servletHandler = new ServletHandler();
        servletHandler.addServlet(RpcServiceProviderApiServer.strings[1], RpcServiceProviderApiServer.XML_RPC_SP_API_CONTEXT, RpcServiceProviderApiServlet.class.getName());
        return servletHandler;
    }
    
    @Override
    protected SocketListener createHttpListener() {
        return this.createListener(XML_RPC_SP_API_SERVER_PORT);
    }
    
    @Override
    protected SslListener createSslListener() {
        // Boolean.getBoolean is true only when the named system property exists and equals "true",
        // ignoring case. Otherwise null is returned, so no SSL listener is created.
        if (Boolean.getBoolean(RpcServiceProviderApiServer.strings[2])) {
            // Uses the shared keystore from SslKeyStores with a ListenerConfig built from two zero
            // arguments.
            return this.createListener(XML_RPC_SP_API_SSL_SERVER_PORT, SslKeyStores.getKeyStore(), new ListenerConfig(0, 0), false);
        }
        return null;
    }

    // XORs each character with a repeating five-value sequence.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 79;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 22;
                    break;
                case 3:
                    mask = 28;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
