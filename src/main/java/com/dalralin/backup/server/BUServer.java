/*
 * Starts the server and reports which role it plays. The role is read once from buserver.type into
 * a static field, and the is...Server helpers all compare against it, so their answers never
 * change while the JVM runs. main brings the parts up in a fixed order through start, which logs a
 * failure and carries on. It then registers a shutdown hook that stops the scheduler first, then
 * the servers, quota monitors and licence check, and leaves the main thread waiting.
 */
package com.dalralin.backup.server;

import java.security.Security;

import com.dalralin.backup.server.cron.TaskScheduler;
import com.dalralin.backup.server.filelayer.quota.monitor.QuotaMonitorRegistry;
import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.properties.PropertyConfigurator;
import com.dalralin.backup.server.task.log.TaskLogAppender;
import com.dalralin.backup.server.web.ServerWebConfig;
import com.dalralin.backup.server.web.rpc.ClusterRpcServer;
import com.dalralin.backup.server.web.rpc.spapi.RpcServiceProviderApiServer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The server's start. Its role comes from the system property buserver.type
 * (standalone, control or worker; standalone by default).
 */
public class BUServer {
	private static final Logger log = Logger.getLogger(BUServer.class);

	/** Build constants: the edition, the key type it requires and its product code. */
	private static final boolean LIMITED_EDITION = true;
	private static final long REQUIRED_KEY_TYPE = 3974885619L;
	private static final long PRODUCT_CODE = 1L;

	/**
	 * Set during class initialisation, so buserver.type must be given on the command line or
	 * before BUServer is first used; later changes to the property are ignored.
	 */
	private static final ServerType serverType = readServerType();

	private interface Part {
		void run() throws Exception;
	}

	private static ServerType readServerType() {
		// Matching trims and ignores case, and any unknown name falls back to standalone without a
		// warning: " Worker " gives WORKER_SERVER, while "master" gives STANDALONE.
		String name = System.getProperty("buserver.type", ServerType.STANDALONE.getShortName());
		for (ServerType t : ServerType.values()) {
			if (t.getShortName().equalsIgnoreCase(name.trim())) {
				return t;
			}
		}
		return ServerType.STANDALONE;
	}

	public static ServerType getServerType() {
		return serverType;
	}

	public static String getServerTypeName(ServerType type) {
		return type.getShortName();
	}

	public static boolean isStandaloneServer() {
		return serverType == ServerType.STANDALONE;
	}

	public static boolean isControlServer() {
		return serverType == ServerType.CONTROL_SERVER;
	}

	public static boolean isMasterServer() {
		return isControlServer();
	}

	public static boolean isManagerServer() {
		return isControlServer();
	}

	public static boolean isWorkerServer() {
		return serverType == ServerType.WORKER_SERVER;
	}

	public static boolean isClusterNode() {
		return isWorkerServer();
	}

	public static boolean isClusterEnabled() {
		return !isStandaloneServer();
	}

	public static boolean isClusterServer() {
		return isClusterEnabled();
	}

	public static boolean isMultiNodeServer() {
		return isClusterEnabled();
	}

	/** A control server with an in-process worker; not a role this start sets up. */
	public static boolean isLocalWorker() {
		return false;
	}

	public static boolean isClusterClientServer() {
		return false;
	}

	public static boolean isClusterWebNode() {
		return false;
	}

	public static boolean isClusterBackupNode() {
		return false;
	}

	public static boolean isStorageNode() {
		return false;
	}

	/**
	 * Read from system properties on every call; allowList and plainTextMode are on only when
	 * their property is the text true, in any case.
	 */
	public static boolean isAllowListEnabled() {
		return Boolean.getBoolean("buserver.allowList");
	}

	/**
	 * Secure mode works the other way: it is on when the property is absent and off for any value
	 * but true, so buserver.secureMode=yes turns it off.
	 */
	public static boolean isSecureModeEnabled() {
		return Boolean.parseBoolean(System.getProperty("buserver.secureMode", "true"));
	}

	public static boolean isPlainTextModeEnabled() {
		return Boolean.getBoolean("buserver.plainTextMode");
	}

	public static boolean isStoragePoolChangeAllowed() {
		return false;
	}

	public static boolean isFullEdition() {
		return !LIMITED_EDITION;
	}

	public static boolean isLimitedEdition() {
		return LIMITED_EDITION;
	}

	public static boolean isDiskUsageLicensed() {
		return false;
	}

	public static boolean isDiskUsageBilled() {
		return false;
	}

	public static long getRequiredKeyType() {
		return REQUIRED_KEY_TYPE;
	}

	public static long getProductCode() {
		return PRODUCT_CODE;
	}

	/**
	 * Catching Throwable, not just Exception, keeps one failing part, even one that throws an
	 * Error, from stopping the parts after it; stop follows the same pattern.
	 */
	private static void start(String name, Part part) {
		try {
			part.run();
			log.info("Started " + name);
		} catch (Throwable t) {
			log.error("Failed to start " + name, t);
		}
	}

	private static void stop(String name, Part part) {
		try {
			part.run();
			log.info("Stopped " + name);
		} catch (Throwable t) {
			log.error("Failed to stop " + name, t);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		// The console appender at INFO is added only when nothing has configured the root logger
		// yet, so an existing logging setup is left as it is.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		Logger.getRootLogger().addAppender(new TaskLogAppender());
		log.info("Starting " + serverType.getShortName() + " server");
		start("security provider", () -> Security.addProvider(new BouncyCastleProvider()));
		start("settings", PropertyConfigurator::initProperties);
		start("database", DataEngine::init);
		start("licence check", () -> log.info("Licensed: " + LicenseChecker.getInstance().isLicensed()));
		// Workers run no scheduler; the same flag tells the shutdown hook whether to stop one.
		final boolean runsScheduler = isStandaloneServer() || isControlServer();
		if (runsScheduler) {
			start("task scheduler", () -> TaskScheduler.getInstance().start());
		}
		final ServerWebConfig web = new ServerWebConfig();
		start("web server", web::start);
		final RpcServiceProviderApiServer api = new RpcServiceProviderApiServer();
		start("RPC API server", api::start);
		final ClusterRpcServer cluster = isClusterEnabled() ? new ClusterRpcServer() : null;
		if (cluster != null) {
			start("cluster RPC server", cluster::start);
		}

		// The hook captures the instances created above, so it stops exactly what was started; it
		// runs when the JVM exits or is signalled to terminate.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			log.info("Shutting down");
			if (runsScheduler) {
				stop("task scheduler", () -> TaskScheduler.getInstance().stopGracefully());
			}
			stop("web server", web::stop);
			stop("RPC API server", api::stop);
			if (cluster != null) {
				stop("cluster RPC server", cluster::stop);
			}
			stop("quota monitors", QuotaMonitorRegistry::shutdown);
			stop("licence check", LicenseChecker::shutdown);
		}));
		// A thread joining itself never returns, so main stays blocked until the JVM shuts down;
		// an interrupt ends the wait with InterruptedException.
		Thread.currentThread().join();
	}
}
