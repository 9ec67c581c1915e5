/*
 * Calls a server makes on the control server. ControlServerClientFactory hands standalone and
 * control servers the in-process ControlServerClientImpl, and hands workers an RPC proxy of this
 * interface, so the same call is answered locally or by another node depending on buserver.type.
 * Every method declares ServerException, which callers must handle whichever side answers;
 * getConfigOption also declares OMNotFoundException when the option it names cannot be found.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;
import java.util.Hashtable;

/** What a server asks of the control server. */
public interface ControlServerClient {
	TaskRun echoTest(User user, Host host) throws ServerException;

	TaskRun GetPartitionsList(User user, Host host) throws ServerException;

	TaskRun GetDeviceList(User user, Host host) throws ServerException;

	/**
	 * GetDeviceList and GetPartitionsList return a TaskRun, while their spawnAsync counterparts
	 * return a long instead; the altHostname overloads take a second host name alongside the Host.
	 */
	long spawnAsyncGetDeviceList(User user, Host host) throws ServerException;

	long spawnAsyncGetDeviceList(User user, Host host, String altHostname) throws ServerException;

	long spawnAsyncGetPartitionsList(User user, Host host) throws ServerException;

	long spawnAsyncGetPartitionsList(User user, Host host, String altHostname) throws ServerException;

	TaskRun MYSQLDiscovery(User user, Host host, MYSQLInstance connectionOptions) throws ServerException;

	CPUser authorizeCPUser(CPUser user, String password) throws ServerException;

	int sendServerAllowListToAgent(Host host) throws ServerException;

	/**
	 * The second overload adds an explicit host ID to the Host argument.
	 */
	int sendServerAllowListToAgent(Host host, UUID hostID) throws ServerException;

	PublicKey getControlServerPublicKey() throws ServerException;

	String getControlServerServerAllowIP() throws ServerException;

	String getControlServerPublicKeyAsString() throws ServerException;

	int testNativeDiskAccess(String path) throws ServerException;

	ClusterNodeStatus getClusterNodeStatus(ClusterNode node) throws ServerException;

	int getSystemDefaultRemotePort() throws ServerException;

	int getSystemDefaultTimeout() throws ServerException;

	String getWebServerURL() throws ServerException;

	Hashtable updateControlServerServerAllowIP(String hostname) throws ServerException;

	Hashtable updateWebServerHostName(String hostname) throws ServerException;

	Hashtable updateControlServerClusterServerAllowIP(String hostname) throws ServerException;

	boolean requiredPropertiesMustBeSet() throws ServerException;

	ConfigOption getConfigOption(String configOpName, String optionName) throws ServerException, OMNotFoundException;

	double getMinMaxFreeSpace() throws ServerException;

	double getDefaultMaxFreeSpace() throws ServerException;
}
