/*
 * Serves the cluster's XML-RPC endpoint. POST requests go through the base RpcServlet, which
 * dispatches them to handlers registered in a mapping chosen by this server's roles in BUServer.
 * The mapping always includes Echo. It adds the peer, key-check, crontab, host-lock and
 * control-server handlers on a control server, the worker handler on a worker, and the node
 * handler on a cluster node or worker, then attaches BasicAuthHandler. GET returns a fixed text
 * body with status 200 instead of running any call. Fault replies can be written directly as an
 * XML body built from fixed fragments, with the error message escaped first.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.cluster.client.ClusterNodeClientImpl;
import com.dalralin.backup.server.cluster.client.ControlServerClient;
import com.dalralin.backup.server.cluster.client.ControlServerClientImpl;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.cron.client.CrontabClient;
import com.dalralin.backup.server.cron.client.CrontabClientImpl;
import com.dalralin.backup.server.cron.client.HostLockManagerClient;
import com.dalralin.backup.server.cron.client.HostLockManagerClientImpl;
import com.dalralin.backup.server.keycheck.client.KeyCheckClient;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientImpl;
import com.dalralin.backup.server.om.client.BaseDevicePeerClient;
import com.dalralin.backup.server.om.client.BaseDevicePeerClientImpl;
import com.dalralin.backup.server.om.client.ClusterNodePeerClient;
import com.dalralin.backup.server.om.client.ClusterNodePeerClientImpl;
import com.dalralin.backup.server.om.client.DiskPeerClient;
import com.dalralin.backup.server.om.client.DiskPeerClientImpl;
import com.dalralin.backup.server.om.client.HostPeerClient;
import com.dalralin.backup.server.om.client.HostPeerClientImpl;
import com.dalralin.backup.server.om.client.IncrementalPeerClient;
import com.dalralin.backup.server.om.client.IncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClient;
import com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.MYSQLInstancePeerClient;
import com.dalralin.backup.server.om.client.MYSQLInstancePeerClientImpl;
import com.dalralin.backup.server.om.client.OMDataFilePeerClient;
import com.dalralin.backup.server.om.client.OMDataFilePeerClientImpl;
import com.dalralin.backup.server.om.client.PartitionPeerClient;
import com.dalralin.backup.server.om.client.PartitionPeerClientImpl;
import com.dalralin.backup.server.om.client.PeerClient;
import com.dalralin.backup.server.om.client.PeerClientImpl;
import com.dalralin.backup.server.om.client.ScheduledTaskPeerClient;
import com.dalralin.backup.server.om.client.ScheduledTaskPeerClientImpl;
import com.dalralin.backup.server.om.client.SetPeerClient;
import com.dalralin.backup.server.om.client.SetPeerClientImpl;
import com.dalralin.backup.server.om.client.StorageDiskPeerClient;
import com.dalralin.backup.server.om.client.StorageDiskPeerClientImpl;
import com.dalralin.backup.server.om.client.StoragePoolPeerClient;
import com.dalralin.backup.server.om.client.StoragePoolPeerClientImpl;
import com.dalralin.backup.server.om.client.TaskRunPeerClient;
import com.dalralin.backup.server.om.client.TaskRunPeerClientImpl;
import com.dalralin.backup.server.om.client.UserHostPermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserHostPermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.UserPeerClient;
import com.dalralin.backup.server.om.client.UserPeerClientImpl;
import com.dalralin.backup.server.om.client.UserUserPermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserUserPermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.VolumePeerClient;
import com.dalralin.backup.server.om.client.VolumePeerClientImpl;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.backup.server.web.rpc.test.EchoImpl;
import com.dalralin.backup.server.web.screens.BrowserScreens.ScreenState;
import com.dalralin.util.xmlrpc.RpcHandlerMapping;
import com.dalralin.util.xmlrpc.RpcServlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

public class ClusterRpcServlet extends RpcServlet {
	private static Logger logger;
	private static final long serialVersionUID = 1L;
	
	@Override
	protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
		// Requests and responses handled by this servlet's server use RecordsTypeFactory for value
		// conversion instead of the library default.
		return new RecordsTypeFactory(server);
	}
	
	@Override
	protected boolean isEnabledForExtensions() {
		// Turning on Apache XML-RPC vendor extensions lets calls carry value types beyond the
		// standard set; clients must enable extensions too, or such values fail to parse.
		return true;
	}
	
	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		// Handlers are keyed by the fully qualified interface name, so a client calling an
		// interface reaches the Impl registered for it. The role checks below are independent, so
		// a server with several roles gets the union of their handlers.
		RpcHandlerMapping rj = new RpcHandlerMapping();
		// Echo is registered regardless of role, so every server answers at least this handler.
		rj.registerHandler(Echo.class.getName(),EchoImpl.class);
		if(BUServer.isControlServer()) {
			rj.registerHandler(PeerClient.class.getName(),PeerClientImpl.class);
			rj.registerHandler(DiskPeerClient.class.getName(),DiskPeerClientImpl.class);
			rj.registerHandler(BaseDevicePeerClient.class.getName(),BaseDevicePeerClientImpl.class);
			rj.registerHandler(HostPeerClient.class.getName(),HostPeerClientImpl.class);
			rj.registerHandler(IncrementalPeerClient.class.getName(),IncrementalPeerClientImpl.class);
			rj.registerHandler(OMDataFilePeerClient.class.getName(),OMDataFilePeerClientImpl.class);
			rj.registerHandler(PartitionPeerClient.class.getName(),PartitionPeerClientImpl.class);
			rj.registerHandler(ScheduledTaskPeerClient.class.getName(),ScheduledTaskPeerClientImpl.class);
			rj.registerHandler(SetPeerClient.class.getName(),SetPeerClientImpl.class);
			rj.registerHandler(StorageDiskPeerClient.class.getName(),StorageDiskPeerClientImpl.class);
			rj.registerHandler(StoragePoolPeerClient.class.getName(),StoragePoolPeerClientImpl.class);
			rj.registerHandler(TaskRunPeerClient.class.getName(),TaskRunPeerClientImpl.class);
			rj.registerHandler(UserHostPermissionsPeerClient.class.getName(),UserHostPermissionsPeerClientImpl.class);
			rj.registerHandler(UserPeerClient.class.getName(),UserPeerClientImpl.class);
			rj.registerHandler(UserUserPermissionsPeerClient.class.getName(),UserUserPermissionsPeerClientImpl.class);
			rj.registerHandler(UserVolumePermissionsPeerClient.class.getName(),UserVolumePermissionsPeerClientImpl.class);
			rj.registerHandler(VolumePeerClient.class.getName(),VolumePeerClientImpl.class);
			
			rj.registerHandler(ClusterNodePeerClient.class.getName(),ClusterNodePeerClientImpl.class);
			rj.registerHandler(MYSQLInstancePeerClient.class.getName(),MYSQLInstancePeerClientImpl.class);
			rj.registerHandler(MYSQLIncrementalPeerClient.class.getName(),MYSQLIncrementalPeerClientImpl.class);
			rj.registerHandler(KeyCheckClient.class.getName(),KeyCheckClientImpl.class);
			rj.registerHandler(CrontabClient.class.getName(),CrontabClientImpl.class);
			rj.registerHandler(HostLockManagerClient.class.getName(),HostLockManagerClientImpl.class);
			rj.registerHandler(ControlServerClient.class.getName(),ControlServerClientImpl.class);
		}
		
		if(BUServer.isWorkerServer()) {
			rj.registerHandler(WorkerServerClient.class.getName(),WorkerServerClientImpl.class);
		}
		
		// ClusterNodeClient is registered once even when a server is both a cluster node and a
		// worker, because the two checks are joined into one condition.
		if(BUServer.isClusterNode() || BUServer.isWorkerServer()) {
			rj.registerHandler(ClusterNodeClient.class.getName(),ClusterNodeClientImpl.class);
		}
		
		// The authentication handler is set on the mapping as a whole rather than per handler.
		rj.setAuthenticationHandler(new BasicAuthHandler());
		return rj;
	}
	
	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			ServletException {
		
		// The guard avoids building the log string, including the request's toString, when debug
		// is off.
		if(logger.isDebugEnabled()) {
			logger.debug(lookupStrings[1]+request);
		}
		// All parsing, dispatch and response writing happen in the base class.
		super.doPost(request, response);
	}
	
	
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// A GET never reaches the XML-RPC machinery, so a plain HTTP probe gets status 200 and the
		// fixed text in lookupStrings[0].
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().write(lookupStrings[0]);
	}
	
	protected void logRequest(HttpServletRequest request) throws IOException {
		
		// Reads as many body bytes as the stream reports available, in one read call, and logs
		// them as text decoded with the platform default charset.
		InputStream is = request.getInputStream();
		byte[] postData = new byte[is.available()];
		is.read(postData);
		
		logger.debug(lookupStrings[22]+new String(postData));
		
		// rewind the request stream so it can be read again
		request.getInputStream().reset();
	}
	
	
	protected void sendXmlRpcException(HttpServletResponse response,
			XmlRpcException e) throws IOException 
	{
		
		// reuseConfig is read once at entry, so the counter step at the end uses the value from
		// the start of this call.
		boolean reuseConfig = RpcClientFactory.reuseConfig;
		StringBuffer buffer = new StringBuffer();
		// The fragments are appended in a fixed index order, not numeric order; reordering these
		// lines changes the structure of the XML body.
		buffer.append(lookupStrings[13]);
		buffer.append(lookupStrings[7]);
		buffer.append(lookupStrings[17]);
		buffer.append(lookupStrings[15]);
		buffer.append(lookupStrings[10]);
		buffer.append(lookupStrings[8]);
		buffer.append(lookupStrings[14]);
		// The numeric fault code goes between fragments 18 and 21, written in decimal by
		// StringBuffer.append(int).
		buffer.append(lookupStrings[18]).append(e.code).append(lookupStrings[21]); 
		buffer.append(lookupStrings[12]);
		buffer.append(lookupStrings[8]);
		buffer.append(lookupStrings[5]);
		// The message is escaped so characters such as < in an exception text cannot break the
		// surrounding markup; a null message is appended by StringBuffer as the text null.
		buffer.append(lookupStrings[9]).append(escapeXml(e.getMessage())).append(lookupStrings[4]);
		buffer.append(lookupStrings[12]);
		buffer.append(lookupStrings[3]);
		buffer.append(lookupStrings[11]);
		buffer.append(lookupStrings[6]);
		buffer.append(lookupStrings[2]);
		
		// The length is the number of chars in the buffer, and it is set before any body is
		// written.
		response.setContentLength(buffer.length());
		response.setContentType(lookupStrings[20]);
		response.setHeader(lookupStrings[16], lookupStrings[19]);
		response.getWriter().write(buffer.toString());
		if( reuseConfig ) {
			++ScreenState.counter;
		}
	}
	
	// escapes XML markup characters so the text can be embedded in the response body
	private static String escapeXml(String text) {
		// Null passes through unchanged, so callers decide how to render a missing message.
		if (text == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only &, < and > are replaced, which is enough for element text; for example, "a<b&c"
			// becomes "a&lt;b&amp;c", while quotes and apostrophes are copied as is.
			switch (c) {
				case '&':
					escaped.append("&amp;");
					break;
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				default:
					escaped.append(c);
					break;
			}
		}
		return escaped.toString();
	}
	
	private static final String[] lookupStrings;
	static {
		// strings is sized 23, so encoded must hold at least 23 entries or the loop throws
		// ArrayIndexOutOfBoundsException during class initialization. Each position fixes the text
		// behind the matching index used above.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		String[] strings = new String[23];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = decode(encoded[i]);
		}
		lookupStrings = strings;
		// The logger is assigned during class initialization, so it is set before any instance or
		// static method of the servlet can run.
		logger = Logger.getLogger(ClusterRpcServlet.class.getName());
	}
	
	// XOR-decodes an embedded string constant
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// Uses the same cycling scheme as in ClusterProperties but with its own five masks;
			// for example, index 9 gives 9 % 5 = 4 and falls to the default mask 49. Interning
			// makes equal results the same String instance.
			switch (i % 5) {
				case 0:
					mask = 96;
					break;
				case 1:
					mask = 34;
					break;
				case 2:
					mask = 105;
					break;
				case 3:
					mask = 4;
					break;
				default:
					mask = 49;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
