/*
 * Builds, starts and later adjusts an embedded Jetty HttpServer that hosts one servlet context,
 * one static-resource context and a root context that forwards requests. start() first initialises
 * Velocity, then creates an SSL listener, a plain socket listener or both from system properties,
 * wires three contexts that share one NCSA request log, and stores itself in the static instance
 * field only after the server has started. The protected reconfigure and update methods rely on
 * the fields start() fills in and read their values from PropertyConfig rather than system
 * properties. Property keys, names and log messages come from a string table that the static
 * initialiser fills.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.ExceptionTraceFlags;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.web.handler.ErrorHandler;
import com.dalralin.backup.server.web.screens.BrowserScreens.ScreenState;
import com.dalralin.util.SslKeyStores;
import com.dalralin.util.web.ConfigurableExpiryHandler;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.VelocityLogger;

import java.io.File;
import java.security.SecureRandom;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.NCSARequestLog;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.http.handler.ForwardHandler;
import org.mortbay.http.handler.NotFoundHandler;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.jetty.servlet.HashSessionManager;
import org.mortbay.jetty.servlet.ServletHandler;

public class ServerWebConfig {

	private static Logger logger;
	
	/**
	 * Created in start(); stop() checks it for null, so stop() does nothing if start() never got
	 * this far.
	 */
	private HttpServer server;
	/**
	 * Null when start() made no plain listener; reconfigureHttpListener replaces it, or sets it to
	 * null when the listener is disabled.
	 */
	private SocketListener httpListener;	
	private SslListener sslListener;
	/**
	 * Kept so updateSecurityLimit and updateSecuritySettings can change the running handler; null
	 * until start() reaches the context setup.
	 */
	private ServletHandler servletHandler;
	/**
	 * One instance is shared by the servlet context and the static-resource context, so a
	 * retention change affects both.
	 */
	private NCSARequestLog requestLog;
	
	public static final String velocityLoggerClassName;
	
	public static final String servletClassName;
	
	public static final Long maxUploadSize;

    public static final String templatePath;
    public static final String emptyPrefix = "";
    public static final String emptySuffix = "";
    public static final String resourceLoaderPath;
	public static final String[] sslCipherSuites;
	/**
	 * Assigned at the very end of start(), so it stays unset if Velocity init or server.start()
	 * throws.
	 */
	public static ServerWebConfig instance;

    public static final String servletUrlPattern;
    
    public static final String requestLogFileName;
    
    public static final String keystorePath;

    public static final boolean enableHttp = true;

    public static final boolean enableHttps = false;

    /**
     * Every value Velocity needs is set on one Properties object before the single Velocity.init
     * call, so the engine never starts half-configured.
     */
    public void initVelocity() throws Exception {
        Properties p = new Properties();
        p.setProperty(strings[49],strings[53]);
        p.setProperty(strings[47],ServerWebConfig.velocityLoggerClassName);
        p.setProperty(strings[54],ServerWebConfig.templatePath);
        p.setProperty(strings[48],"");
        p.setProperty(strings[52],ServerWebConfig.resourceLoaderPath);
        p.setProperty(strings[50],"");

        // The two keys get opposite values in two cases. If trace flags are on and debugFlag is 0,
        // key 46 gets value 45 and key 51 gets value 39. If trace flags are on with a nonzero
        // debugFlag, or trace flags are off, the pairing is swapped.
        if(ExceptionTraceFlags.isEnabled()) {
            p.setProperty(strings[46],strings[45]);
            p.setProperty(strings[51],strings[39]);
            if (WebRequestContext.debugFlag != 0) {
                p.setProperty(strings[46],strings[39]);
                p.setProperty(strings[51],strings[45]);
            }
        } else {
            p.setProperty(strings[46],strings[39]);
            p.setProperty(strings[51],strings[45]);
        }
        Velocity.init(p);
    }

	public void start() throws WebException {
		int debugFlag = WebRequestContext.debugFlag;
		Boolean.getBoolean(strings[12]);
		
		try {
			// Velocity is initialised before any listener or context exists, so a failure here
			// throws a WebException with nothing to clean up.
			initVelocity();
		} catch(Exception e) {
			throw new WebException(strings[6],e);
		}			
		// The upload limit is published as a system property for code that reads it from there.
		// 52428800 is 50 × 1024 × 1024.
		System.setProperty(strings[36], new Long(ServerWebConfig.maxUploadSize.longValue()).toString());

		// Integer.getInteger reads a system property and falls back to the default when it is
		// missing or not a number. A port of -1 stays in place if that listener is never created.
		int httpPort =  Integer.getInteger(strings[37], -1);
		int httpsPort =  Integer.getInteger(strings[4], -1);
		int maxIdleTime = Integer.getInteger(strings[2],10);
		int lowResourceMaxIdleTime = Integer.getInteger(strings[29], 500);
		int maxFormContentSize = Integer.getInteger(strings[31], -1);
		boolean cleanForms = Boolean.getBoolean( strings[12] );
		
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case,
		// so an unset property means disabled.
		boolean httpsEnabled = Boolean.getBoolean( strings[13] );
		boolean httpEnabled = Boolean.getBoolean( strings[21] );
		
		server = new HttpServer();

        // SSL settings here match configureSslListener except for port, name and the timeout
        // source. Changes to one should be made in the other as well.
        if(httpsEnabled) {

    		sslListener = new SslListener();
    		sslListener.setPort(httpsPort);
    		sslListener.setMaxIdleTimeMs(maxIdleTime);
    		sslListener.setLowResourcePersistTimeMs(lowResourceMaxIdleTime);
    		
    		sslListener.setKeyPassword( strings[40] );
    		sslListener.setKeystore( SslKeyStores.getPath() );
    		sslListener.setKeystoreType( strings[38] );
    		sslListener.setPassword( strings[40] );
            
    		sslListener.setName( strings[28] );
    		sslListener.setCipherSuites( sslCipherSuites );
    
    		server.addListener(sslListener);
    		logger.info(strings[26]+httpsPort);
	
	        // The message logged when SSL is off is also logged when debugFlag is nonzero.
	        if(debugFlag != 0) {
	        	ScreenState.count++;
	    		logger.info(strings[27]);
	        }
        } else {
    		logger.info(strings[27]);
        }
		// A plain listener is skipped only when HTTPS is on and HTTP is off. If both flags are
		// off, HTTP still starts so the server is reachable. For example, with no port property
		// set, httpPort is re-read with default 80 and a warning is logged.
		if(httpEnabled || (!httpsEnabled)) {
            
            if(!httpEnabled) {
                httpPort =  Integer.getInteger(strings[37], 80);
                logger.warn(strings[34]+httpPort);
            }
            
    		httpListener = new SocketListener();
    		httpListener.setPort(httpPort);
    		httpListener.setMaxIdleTimeMs(maxIdleTime);
    		httpListener.setLowResourcePersistTimeMs(lowResourceMaxIdleTime);
    		httpListener.setName( strings[22] );
    		
    		server.addListener(httpListener);
    		logger.info(strings[35]+httpPort);
	        if(debugFlag != 0) {
                logger.info(strings[24]);
	        }
		} else {
			logger.info(strings[24]);
		}
		
        requestLog = new NCSARequestLog();
        // The log file sits in the directory named by a system property. If that property is
        // unset, the concatenation yields a path starting with "null".
        requestLog.setFilename( System.getProperty(strings[30]) + File.separator + requestLogFileName);
        requestLog.setRetainDays( PropertyConfig.getIntegerProperty(strings[32]));
        
		// Handlers run in the order added: the servlet handler first, then NotFoundHandler for
		// anything it leaves unhandled.
		HttpContext context = server.getContext(strings[1]);
		
		
		servletHandler = new ServletHandler();
		servletHandler.setSessionManager( new HashSessionManager(new SecureRandom()) );		
		// Uses the value read into maxFormContentSize, default -1 when the property is absent.
		// updateSecurityLimit later sets the same handler value from PropertyConfig.
		servletHandler.setSessionInactiveInterval(maxFormContentSize);
		servletHandler.setServeDynamicSystemServlets(cleanForms);
		context.addHandler(servletHandler);
		servletHandler.setAutoInitializeServlets(true);
		servletHandler.addServlet( servletUrlPattern, strings[15], servletClassName );    
		context.addHandler( new NotFoundHandler());
		context.setAttribute(strings[3], new ErrorHandler()  );
		context.setRequestLog(requestLog);
		
        // A second context serves files from a directory named by a system property.
        HttpContext jconsoleContext = server.getContext(strings[19]);

        jconsoleContext.setResourceBase(System.getProperty(strings[23]));

        // The expiry handler is added before the ResourceHandler so it acts on each request first.
        // Directory listings are turned off.
        ConfigurableExpiryHandler expiryHandler = new ConfigurableExpiryHandler( new String[]{
            strings[5], strings[18]
        });		
		jconsoleContext.addHandler(expiryHandler);
		ResourceHandler resourceHandler = new ResourceHandler();
		resourceHandler.setDirAllowed(false);
		jconsoleContext.addHandler(resourceHandler);
		jconsoleContext.addHandler( new NotFoundHandler());
		jconsoleContext.setAttribute(strings[3], new ErrorHandler()  );
		jconsoleContext.setRequestLog( requestLog );
        
		
		// Unlike the two contexts obtained from the server above, this one is built directly, so
		// it must be passed to addContext explicitly.
		HttpContext defaultContext = new HttpContext();
		defaultContext.setContextPath("");
		ForwardHandler defaultPageHandler = new ForwardHandler();
		defaultPageHandler.addForward(strings[17], strings[11]);
		defaultPageHandler.addForward( strings[20], strings[11] );
		defaultPageHandler.addForward( strings[25], strings[10] );
		defaultPageHandler.addForward( strings[9], strings[10] );
		defaultPageHandler.addForward( strings[14], strings[16] );
		defaultPageHandler.addForward( strings[15], strings[8] );
		// Paths matching none of the forwards go to the root target. Two pairs of source paths
		// share the same target.
		defaultPageHandler.setRootForward( strings[8] );
		defaultPageHandler.setHandleQueries(true);
		defaultContext.addHandler(defaultPageHandler);
		server.addContext(defaultContext);
		
        System.setProperty( strings[7], strings[39] );

        // Startup failures are logged and rethrown as WebException. instance is then left
        // unchanged.
        try {
        	server.start();
        } catch (Exception e) {
            logger.error( strings[0], e);
            throw new WebException(strings[33], e);
        }
        ServerWebConfig.instance = this;
	}
	
	public void stop() {
		if (server != null) {
			try {
				// Exceptions from server.stop() are discarded, so a failed stop is silent.
				server.stop();
			} catch (Exception e) {}
		}
	}

	/**
	 * changed is true when no listener exists or the configured port differs from the current one.
	 * With the same port and HTTP still enabled, nothing happens. The enabled flag comes from a
	 * system property; port and timeouts come from PropertyConfig.
	 */
	protected void reconfigureHttpListener() throws Exception {
		SocketListener newListener = null;
		
		int newPort = PropertyConfig.getIntegerProperty(strings[37]);
		boolean enabled = Boolean.getBoolean( strings[21] );
		boolean changed = !(httpListener != null && newPort == httpListener.getPort());
		if(changed && enabled) {
	        logger.warn(strings[41] + newPort);
	        newListener = new SocketListener();
	        newListener.setName( strings[22] );
	        newListener.setPort(newPort);
	        newListener.setMaxIdleTimeMs(PropertyConfig.getIntegerProperty(strings[2]));
	        newListener.setLowResourcePersistTimeMs(PropertyConfig.getIntegerProperty(strings[29]));
	        
	        // The new listener is started and added before the old one is stopped. If start()
	        // throws here, the old listener and the field are left as they were.
	        newListener.start();
	        
			server.addListener(newListener);
			logger.warn(strings[43] + newListener.getPort());
		}
		if (!enabled) {
            logger.warn(strings[44]);
		}
		
		// When disabled, newListener is null, so the old listener is stopped and removed and the
		// field becomes null. An interrupted stop is ignored and removal still proceeds.
		if (changed || !enabled) {
			if (httpListener != null) {
				try {
					httpListener.stop();
				} catch (InterruptedException e) {}
				server.removeListener(httpListener);
                logger.warn(strings[42] + httpListener.getPort() );
			}
			httpListener = newListener;
		}
	}
	
	/**
	 * Follows the same port-change and enable logic as reconfigureHttpListener, applied to the SSL
	 * listener field.
	 */
	protected void reconfigureSslListener() throws Exception {
		SslListener newListener = null;
		
		int newPort = PropertyConfig.getIntegerProperty(strings[4]);
		boolean enabled = Boolean.getBoolean( strings[13] );
		boolean changed = !(sslListener != null && newPort == sslListener.getPort());
		if(changed && enabled) {
			logger.warn(strings[56] + newPort);
	        
			newListener = new SslListener();
			newListener.setName( strings[28] );
			newListener.setPort(newPort);
	        configureSslListener(newListener);
	        
	        newListener.start();
	        
			server.addListener(newListener);
			logger.warn(strings[58] + newListener.getPort());
		}
		if (!enabled) {
            logger.warn(strings[55]);
		}
		
		if (changed || !enabled) {
			if (sslListener != null) {
				try {
					sslListener.stop();
				} catch (InterruptedException e) {}
				server.removeListener(sslListener);
                logger.warn(strings[57] + sslListener.getPort());
			}
			sslListener = newListener;
		}
	}
	
	/**
	 * Sets everything but port and name, which the caller sets before calling.
	 */
	private void configureSslListener(SslListener l) {
        l.setMaxIdleTimeMs(PropertyConfig.getIntegerProperty(strings[2]));
        l.setLowResourcePersistTimeMs(PropertyConfig.getIntegerProperty(strings[29]));
        
        l.setKeyPassword( strings[40] );
        l.setKeystore( SslKeyStores.getPath() );
        l.setKeystoreType( strings[38] );
        l.setPassword( strings[40] );
        l.setCipherSuites( sslCipherSuites );
	}	

	/**
	 * Expects an HTTP listener from start() or reconfigureHttpListener; the field is null when
	 * none exists. The SSL listener's timeouts are not changed here.
	 */
	protected void updateHttpTimeouts() {
		int oldMaxIdleTime = PropertyConfig.getIntegerProperty(strings[2]);
		httpListener.setMaxIdleTimeMs(oldMaxIdleTime);		
		int newMaxLowResourceMaxIdleTime = PropertyConfig.getIntegerProperty(strings[29]);
		httpListener.setLowResourcePersistTimeMs(newMaxLowResourceMaxIdleTime);		
	}
	
	protected void updateSecurityLimit() {
		int maxFormContentSize = PropertyConfig.getIntegerProperty(strings[31]);
		servletHandler.setSessionInactiveInterval(maxFormContentSize);
	}
	
	protected void updateSecuritySettings() {
		boolean cleanForms = PropertyConfig.getBooleanProperty(strings[12]);
		servletHandler.setServeDynamicSystemServlets(cleanForms);
	}
	
	/**
	 * Changes the one request log shared by both contexts that use it.
	 */
	protected void updateRequestLogRetention() {
		requestLog.setRetainDays( PropertyConfig.getIntegerProperty(strings[32]));
	}

	private static final String[] strings;

	// String constants are stored masked and decoded once at class load.
	static {
		// Indices 0 to 58 are all filled, matching the highest index the methods use.
		String[] table = new String[59];
		resourceLoaderPath = decode(unmask(""));
		servletUrlPattern = decode(unmask(""));
		requestLogFileName = decode(unmask(""));
		keystorePath = decode(unmask(""));
		templatePath = decode(unmask(""));
		table[0] = decode(unmask(""));
		table[1] = decode(unmask(""));
		table[2] = decode(unmask(""));
		table[3] = decode(unmask(""));
		table[4] = decode(unmask(""));
		table[5] = decode(unmask(""));
		table[6] = decode(unmask(""));
		table[7] = decode(unmask(""));
		table[8] = decode(unmask(""));
		table[9] = decode(unmask(""));
		table[10] = decode(unmask(""));
		table[11] = decode(unmask(""));
		table[12] = decode(unmask(""));
		table[13] = decode(unmask(""));
		table[14] = decode(unmask(""));
		table[15] = decode(unmask(""));
		table[16] = decode(unmask(""));
		table[17] = decode(unmask(""));
		table[18] = decode(unmask(""));
		table[19] = decode(unmask(""));
		table[20] = decode(unmask(""));
		table[21] = decode(unmask(""));
		table[22] = decode(unmask(""));
		table[23] = decode(unmask(""));
		table[24] = decode(unmask(""));
		table[25] = decode(unmask(""));
		table[26] = decode(unmask(""));
		table[27] = decode(unmask(""));
		table[28] = decode(unmask(""));
		table[29] = decode(unmask(""));
		table[30] = decode(unmask(""));
		table[31] = decode(unmask(""));
		table[32] = decode(unmask(""));
		table[33] = decode(unmask(""));
		table[34] = decode(unmask(""));
		table[35] = decode(unmask(""));
		table[36] = decode(unmask(""));
		table[37] = decode(unmask(""));
		table[38] = decode(unmask(""));
		table[39] = decode(unmask(""));
		table[40] = decode(unmask(""));
		table[41] = decode(unmask(""));
		table[42] = decode(unmask(""));
		table[43] = decode(unmask(""));
		table[44] = decode(unmask(""));
		table[45] = decode(unmask(""));
		table[46] = decode(unmask(""));
		table[47] = decode(unmask(""));
		table[48] = decode(unmask(""));
		table[49] = decode(unmask(""));
		table[50] = decode(unmask(""));
		table[51] = decode(unmask(""));
		table[52] = decode(unmask(""));
		table[53] = decode(unmask(""));
		table[54] = decode(unmask(""));
		table[55] = decode(unmask(""));
		table[56] = decode(unmask(""));
		table[57] = decode(unmask(""));
		table[58] = decode(unmask(""));
		strings = table;
		logger = Logger.getLogger(ServerWebConfig.class.getName());
		servletClassName = R1Servlet.class.getName();
		velocityLoggerClassName = VelocityLogger.class.getName();
		// The cipher suite list is built last, after the names and upload limit.
		maxUploadSize = 52428800L;
		String[] suites = new String[5];
		suites[0] = decode(unmask(""));
		suites[1] = decode(unmask(""));
		suites[2] = decode(unmask(""));
		suites[3] = decode(unmask(""));
		suites[4] = decode(unmask(""));
		sslCipherSuites = suites;
	}

	/**
	 * Only one-character strings get their single char flipped. Longer input passes through
	 * unchanged.
	 */
	private static char[] unmask(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x4e;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with period five, so positions 0, 5 and 10 share one key and
			// positions 4, 9 and 14 use the default.
			switch (i % 5) {
				case 0:
					key = 23;
					break;
				case 1:
					key = 102;
					break;
				case 2:
					key = 91;
					break;
				case 3:
					key = 62;
					break;
				default:
					key = 78;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

}
