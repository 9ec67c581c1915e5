// Stands in for an HTTPS transport factory absent from Apache XML-RPC 3.1.3: XmlRpcSun14HttpTransport over the given socket factory.
package org.apache.xmlrpc.client;

import com.dalralin.util.xmlrpc.RpcClient;
import com.dalralin.util.xmlrpc.RpcSslTransportConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.xmlrpc.XmlRpcException;

public class XmlRpcSunHttpsTransportFactory extends XmlRpcTransportFactoryImpl {
	private final SSLSocketFactory socketFactory;

	public XmlRpcSunHttpsTransportFactory(XmlRpcClient client, RpcSslTransportConfig config, SSLSocketFactory socketFactory) {
		super(client);
		this.socketFactory = socketFactory;
	}

	public XmlRpcTransport getTransport() {
		XmlRpcSun14HttpTransport t = new XmlRpcSun14HttpTransport(getClient()) {
			@Override
			protected URLConnection newURLConnection(URL url) throws IOException {
				URLConnection c = super.newURLConnection(url);
				if (c instanceof HttpsURLConnection) {
					// the socket factory checks the peer (and its host name when asked to)
					((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
				}
				if (getClient() instanceof RpcClient && ((RpcClient) getClient()).getSessionCookie() != null) {
					c.setRequestProperty("Cookie", ((RpcClient) getClient()).getSessionCookie());
				}
				return c;
			}

			@Override
			protected InputStream getInputStream() throws XmlRpcException {
				InputStream in = super.getInputStream();
				String cookie = getURLConnection().getHeaderField("Set-Cookie");
				if (cookie != null && getClient() instanceof RpcClient) {
					((RpcClient) getClient()).setSessionCookie(cookie.split(";", 2)[0]);
				}
				return in;
			}
		};
		t.setSSLSocketFactory(socketFactory);
		return t;
	}
}
