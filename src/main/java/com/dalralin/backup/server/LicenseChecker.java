/*
 * Keeps one lazily created license validator for the server. It folds key-type, edition, expiry,
 * usage-count, host-count, flagged-host and disk-usage checks into a single licensed flag.
 * Construction initializes the expiry and count checks, runs a first verification, and starts a
 * background thread that reloads the key and verifies again every ten minutes. Limit queries read
 * feature values from the count check's pooled list or from the key itself, and compare them with
 * counts fetched through the object-model layer. shutdown sets a static flag and wakes the thread
 * so it returns.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.keycheck.ExpirationCheck;
import com.dalralin.backup.server.keycheck.FeatureUsageCheck;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.UtilConfigCategory;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.KeyTypeNames;
import com.dalralin.util.key.LicenseKey;
import com.dalralin.util.key.LicenseValidator;
import com.dalralin.util.key.PooledLicenseFeatureList;

import java.util.Date;

import org.apache.log4j.Logger;

public final class LicenseChecker implements LicenseValidator {

	private static Logger log = Logger.getLogger(LicenseChecker.class.getName());
	
	/**
	 * Wait between background re-verifications: 600000 ms is ten minutes.
	 */
	private static final int CHECK_INTERVAL_MS = 600000;

	private static final int RETRY_INTERVAL_MS = 600000;

	private static final int ENABLED_FLAG = 1;

	private static final int WEEK_MS = 604800000;

	private static final int TRIAL_PERIOD_UNITS = 1008;

	public static final String EXPIRATION_FEATURE_NAME = decode("");

	private static final int DAY_MS = 86400000;

	private static final int COUNT_LIMIT = 144;

	private static final int WEEK_MS_ALT = 604800000;

	private static final int EXPIRY_WEEKS = 1008;

	public static final String SECONDARY_MESSAGE = decode("");

	public static final String INVALID_KEY_MESSAGE = decode("");

	private static final int DAY_MS_ALT = 86400000;

	private static final int TRIAL_DAYS = 144;

	private static final int WEEK_MS_SECOND = 604800000;

	private static final int TRIAL_WEEKS = 1008;

	public static final String COUNT_FEATURE_NAME = decode("");

	private static final String[] MESSAGES = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Set by shutdown and stopRefreshThread, and never cleared here; the refresh thread tests it
	 * before waiting and again after waking, and returns once it is true.
	 */
	private static boolean shuttingDown = false;

	private final LicenseKey licenseKey = LicenseKey.getInstance();

	/**
	 * Result of the most recent verifyLicense; false until the constructor's first verification
	 * and after any failed round.
	 */
	private boolean licensed = false;

	/**
	 * Created on the first getInstance call; creating it also starts the refresh thread.
	 */
	private static LicenseChecker instance = null;

	private LicenseRefreshThread refreshThread = null;

	/**
	 * Its initialize and check calls are driven from initChecks and refreshExpiryCheck.
	 */
	private final ExpirationCheck expiryCheck = new ExpirationCheck(licenseKey, ENABLED_FLAG, TRIAL_WEEKS, EXPIRATION_FEATURE_NAME);

	/**
	 * WEEK_MS / DAY_MS is 7. Besides checking usage, this object holds the pooled feature list
	 * that findFeature consults when the key is pooled.
	 */
	private final FeatureUsageCheck countCheck = new FeatureUsageCheck(licenseKey, COUNT_LIMIT, (WEEK_MS / DAY_MS), COUNT_FEATURE_NAME);

	/* Text constants are stored XOR-masked and unmasked when the class loads. */
	private static String decode(String text) {
		// Each character is XORed with a mask picked by its position modulo 5, cycling 45, 115,
		// 29, 83, 8; XOR undoes itself, so the same masks restore the text, which is then
		// interned.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 45;
				break;
			case 1:
				mask = 115;
				break;
			case 2:
				mask = 29;
				break;
			case 3:
				mask = 83;
				break;
			default:
				mask = 8;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Checks are initialized before logLicenseStatus runs the first verification, and the thread
	 * starts last, so its first recheck comes only after a full wait interval.
	 */
	private LicenseChecker() {
		super();
		initChecks();
		logLicenseStatus();
		refreshThread = new LicenseRefreshThread();
		refreshThread.start();
	}
	
	private void initChecks() {
		expiryCheck.initialize();
		countCheck.initialize();
	}
	
	/**
	 * Synchronized on the class so concurrent first calls create only one instance and one refresh
	 * thread.
	 */
	public static synchronized LicenseChecker getInstance() {
		if (instance == null) {
			instance = new LicenseChecker();
		}
		return instance;
	}

	/**
	 * Without an instance only the flag is set; a thread started later by getInstance returns at
	 * its first flag test.
	 */
	public static synchronized void shutdown() {
		if (instance != null) {
			instance.stopRefreshThread();
		}
		shuttingDown = true;
	}
	
	private void stopRefreshThread() {
		shuttingDown = true;
		// notifyAll needs the thread's monitor; it ends the timed wait early so the thread sees
		// the flag without sitting out the interval.
		synchronized (refreshThread) {
			refreshThread.notifyAll();
		}
	}

	private void logLicenseStatus() {
		verifyLicense();
		if (licensed && log.isDebugEnabled()) {
			log.debug(MESSAGES[2]);
		}
	}
	
	public boolean isLicensed() {
		return licensed;
	}

	/**
	 * Host types 0 and 1 map to fixed feature ids; any other type yields -1.
	 */
	public long featureIdForType(int type) {
		switch (type) {
		case 0:
			return 3974883046L;
		case 1:
			return 3974883053L;
		}
		return -1L;
	}

	public int typeForFeatureId(long featureId) {
		if (featureId == 3974883046L) {
			return 0;
		}
		if (featureId == 3974883053L) {
			return 1;
		}
		return -1;
	}

	public long getFeatureValueForType(int hostType) {
		return getFeatureValue(featureIdForType(hostType));
	}

	/**
	 * When the key reports unlimited or a disk limit is set, this returns 4294967295, which limit
	 * checks treat as no limit, without reading the feature. Otherwise it returns the feature's
	 * value, or 0 when the feature is absent, so isWithinLimitPlusOne fails for that type.
	 */
	public long getFeatureValue(long featureId) {
		if (licenseKey.isUnlimited() || hasDiskLimit()) {
			return 4294967295L;
		}

		Feature feature = findFeature(featureId);
		if (feature != null) {
			return feature.getValue();
		}
		return 0;
	}

	public long getHostTypeZeroLimit() {
		return getFeatureValueForType(0);
	}

	public boolean canAddHost(int hostType) throws KeyException {
		return isWithinLimit(hostType, 0);
	}

	/**
	 * hostsToAdd is 0 to test the current count and 1 to test room for one more. With 5 hosts and
	 * a value of 5, hostsToAdd 0 passes (5 > 5 is false) and hostsToAdd 1 fails (6 > 5).
	 */
	private boolean isWithinLimit(int hostType, int hostsToAdd) throws KeyException {
		int hostCount = countHostsByType(hostType);
		long featureValue = getFeatureValueForType(hostType);
		if (featureValue != 4294967295L && hostCount + hostsToAdd > featureValue) {
			return false;
		}
		return true;
	}

	public int countHostsByFeature(long featureId) throws KeyException {
		return countHostsByType(typeForFeatureId(featureId));
	}

	/**
	 * Any exception from the count, checked or not, is wrapped in a KeyException carrying a shared
	 * message.
	 */
	public int countHostsByType(int type) throws KeyException {
		HostPeer hostPeer = new HostPeer();
		try {
			return hostPeer.doCountHostsByType(type);
		} catch (Exception e) {
			throw new KeyException(MESSAGES[0], e);
		}
	}

	public boolean canAddHostTypeZero() throws KeyException {
		return canAddHost(0);
	}

	public boolean canAddHostTypeOne() throws KeyException {
		return canAddHost(1);
	}
	
	public boolean isWithinLimitPlusOne(int hostType) throws KeyException {
		return isWithinLimit(hostType, 1);
	}

	public boolean hasAnyHostCapacity() throws KeyException {
		if (isWithinLimitPlusOne(0) || isWithinLimitPlusOne(1)) {
			return true;
		}
		return false;
	}
		
	public boolean canAddHostTypeZeroReserve() throws KeyException {
		return isWithinLimitPlusOne(0);
	}

	public boolean canAddHostTypeOneReserve() throws KeyException {
		return isWithinLimitPlusOne(1);
	}

	public static String describeHostType(int type) {
		return MESSAGES[13] + Host.hostTypeToString(type) + "";
	}

	/**
	 * Reads only getTotalRecordsAvailable from a flag-64 query. An OMNotFoundException leaves the
	 * count at 0, while an OMException becomes a KeyException.
	 */
	public int countHostsFlag64() throws KeyException {
		int count = 0;
		try {
			count = HostPeer.doGetByFlags(64, 0, 1).getTotalRecordsAvailable();
		} catch (OMException e) {
			throw new KeyException(MESSAGES[0], e);
		} catch (OMNotFoundException e) {
			/* ignored */
		}
		return count;
	}

	/**
	 * An absent feature gives 0, unlike getDiskLimitBytes, which defaults to the no-limit value.
	 */
	public long getHostLimit() {
		long limit = 0L;
		Feature limitf = findFeature(3974883050L);
		if (limitf != null) {
			limit = limitf.getValue();
		}
		return limit;
	}

	/**
	 * With a limit of 10 and 9 flagged hosts, adding 1 gives 10 <= 10 and passes, while adding 2
	 * fails; the no-limit value passes regardless.
	 */
	public boolean canAddFeatureCount(int featuresToAdd) throws KeyException {
		int count = countHostsFlag64();
		long limit = 0;
		limit = getHostLimit();
		if (limit == 4294967295L || count + featuresToAdd <= limit) {
			return true;
		}
		return false;
	}

	public boolean canAddFeatureZero() throws KeyException {
		return canAddFeatureCount(0);
	}

	public boolean canAddFeatureOne() throws KeyException {
		return canAddFeatureCount(1);
	}

	public static final String getFeatureErrorMessage() {
		return MESSAGES[3];
	}

	/**
	 * Same as countHostsFlag64 but for flag 128.
	 */
	public int countHostsFlag128() throws KeyException {
		int count = 0;
		try {
			count = HostPeer.doGetByFlags(128, 0, 1).getTotalRecordsAvailable();
		} catch (OMException e) {
			throw new KeyException(MESSAGES[0], e);
		} catch (OMNotFoundException e) {
			/* ignored */
		}
		return count;
	}

	public long getRecordLimit() {
		long limit = 0L;
		Feature limitf = findFeature(3974883055L);
		if (limitf != null) {
			limit = limitf.getValue();
		}
		return limit;
	}

	/**
	 * Same rule as canAddFeatureCount, applied to flag-128 hosts and the record-limit feature.
	 */
	public boolean canAddRecordCount(int featuresToAdd) throws KeyException {
		int count = countHostsFlag128();
		long limit = 0;
		limit = getRecordLimit();
		if (limit == 4294967295L || count + featuresToAdd <= limit) {
			return true;
		}
		return false;
	}

	public boolean canAddRecordZero() throws KeyException {
		return canAddRecordCount(0);
	}

	public boolean canAddRecordOne() throws KeyException {
		return canAddRecordCount(1);
	}

	public static final String getFeatureMessage() {
		return MESSAGES[1];
	}

	/**
	 * All three checks run and each logs its own fatal message even after an earlier failure, so
	 * every problem shows in one pass. They test current counts (adding 0), not room for one more.
	 */
	public boolean checkHostLimits() throws KeyException {
		boolean result0 = canAddHostTypeZero();
		if (!result0) {
			log.fatal(describeHostType(0));
		}
		boolean result1 = canAddHostTypeOne();
		if (!result1) {
			log.fatal(describeHostType(1));
		}
		boolean resultf = canAddFeatureZero();
		if (!resultf) {
			log.fatal(getFeatureErrorMessage());
		}
		return result0 && result1 && resultf;
	}

	/**
	 * A key-type mismatch is logged and the edition checks still run. A basic-edition failure
	 * returns at once and skips the advanced-edition check.
	 */
	public boolean checkLicenseKey() {
		boolean result = true;
		long expKey = BUServer.getRequiredKeyType();
		long actKey = licenseKey.getKeyType();
		if (expKey != actKey) {
			result = false;
			log.fatal(MESSAGES[8] + KeyTypeNames.nameOf(expKey) + MESSAGES[11] + KeyTypeNames.nameOf(actKey) + "");
		}		
		if (UtilConfigCategory.requiresBasicEdition() && !isBasicEdition(actKey)) {
			result = false;
			log.fatal(MESSAGES[9]);
			return result;
		}
		if (UtilConfigCategory.requiresAdvancedEdition() && !isAdvancedEdition(actKey)) {
			result = false;
			log.fatal(MESSAGES[10]);
		}
		return result;
	}

	/**
	 * True only for these four fixed key ids.
	 */
	public static boolean isBasicEdition(long key) {
		return key == 3974885619L || key == 3974885620L || key == 3974885621L || key == 3974885622L ;
	}

	public static boolean isAdvancedEdition(long key) {
		return key == 3974885623L || key == 3974885624L || key == 3974885625L || key == 3974885626L ;
	}

	public boolean isExpired() {
		return expiryCheck.isExpired();
	}

	public boolean alwaysValid() {
		return true;
	}

	public boolean isCountLimitOk() {
		return countCheck.isValid();
	}

	public boolean isNotLicensed() {
		return (!licenseKey.isUnlimited());
	}

	public boolean isCountLimitExceeded() {
		return countCheck.isValid();
	}

	public String getCountMessage() {
		return countCheck.getMessage();
	}

	public boolean isExpiryActive() {
		return expiryCheck.isFailed();
	}

	public Date getExpiryDate() {
		return expiryCheck.getExpirationDate();
	}

	/**
	 * check() must run before isValid so the result reflects the key as it is now.
	 */
	private boolean refreshCountCheck() {
		countCheck.check();
		return countCheck.isValid();
	}

	protected boolean refreshExpiryCheck() {
		expiryCheck.check();
		return !expiryCheck.isFailed();
	}

	/**
	 * Logs an error and returns false when the key reports unlimited.
	 */
	protected boolean checkKeyState() {
		if (licenseKey.isUnlimited()) {
			log.error(INVALID_KEY_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * The no-limit value passes without a query. Otherwise the summed usage of all volumes must be
	 * strictly below the limit. An OMException is logged and leaves the result false.
	 */
	public boolean checkDiskUsage() {
		boolean result = false;
		long diskLimit = getDiskLimitBytes();
		if (diskLimit == 4294967295L) {
			result = true;
		} else {
			try {
				long usedBytes = PeerClientFactory.getPeerClientFactory()
						.getVolumePeerClient().doSumDiskUsageAllVolumes();
				result = usedBytes < diskLimit;
				if (!result) {
					log.fatal(MESSAGES[6]);
				}
			} catch (OMException e) {
				log.error(MESSAGES[7], e);
			}
		}
		return result;
	}

	/**
	 * A found value is scaled by 1073741824 (2^30), so 2 becomes 2147483648 bytes. The no-limit
	 * value stays unscaled, and an absent feature also yields it.
	 */
	public long getDiskLimitBytes() {
		long diskLimit = 4294967295L;
		Feature diskLimitFeature = findFeature(3974883052L);
		if (diskLimitFeature != null) {
			diskLimit = diskLimitFeature.getValue();
			if (diskLimit != 4294967295L) {
				diskLimit = diskLimit * 1073741824L;
			}
		}
		return diskLimit;
	}

	public boolean hasDiskLimit() {
		return (getDiskLimitBytes() != 4294967295L);
	}

	public boolean hasFeature(long featureId) throws KeyException {
		Feature foundFeature = findFeature(featureId);
		boolean result = (foundFeature != null && foundFeature.getValueAsBoolean());
		return result;
	}

	public boolean hasRemoteFeature() throws KeyException {
		return BUServer.isFullEdition() || hasFeature(3974883054L);
	}

	/**
	 * Only limited or full editions are checked; others pass. An exception is logged and leaves
	 * result as it was before the throwing call, and if checkHostLimits throws, the disk check is
	 * skipped.
	 */
	public boolean checkAllLimits() {
		boolean result = true;
		if (BUServer.isLimitedEdition() || BUServer.isFullEdition()) {
			try {
				result &= checkHostLimits();
				result &= checkDiskUsage();
			} catch (Exception e) {
				log.error(MESSAGES[12], e);
			}
		}
		return result;
	}

	/**
	 * With no loaded key every flag stays false, so licensed becomes false. Each check runs even
	 * after an earlier one fails, since refreshing expiry and count state and their logging happen
	 * inside them.
	 */
	public void verifyLicense() {
		boolean validKey = false;
		boolean validExpiry = false;
		boolean validCount = false;
		boolean validState = false;
		boolean validLimits = false;
		if (licenseKey.isLoaded()) {
			validKey = checkLicenseKey();
			validExpiry = refreshExpiryCheck();
			validCount = refreshCountCheck();
			validLimits = checkAllLimits();
			validState = checkKeyState();
		}
		licensed = validKey && validExpiry && validState && validCount && validLimits;
		if (!licensed) {
			log.fatal(MESSAGES[5]);
			log.fatal(MESSAGES[4]);
		}
	}

	/**
	 * Re-initializes the checks, then rechecks on the caller's thread; recheckLicense synchronizes
	 * on the thread object, so it never overlaps a scheduled recheck.
	 */
	public void refreshLicense() {
		initChecks();
		refreshThread.recheckLicense();
	}
	
	/**
	 * findFeature reads from this list only when the key is pooled.
	 */
	public void loadFeatures(PooledLicenseFeatureList pool) {
		countCheck.setFeatures(pool);
	}
	
	private Feature findFeature(long key) {
		if (licenseKey.isPooled()) {
			return this.countCheck.getFeature(key);
		}
		return this.licenseKey.getFeature(key);
	}

	
	private class LicenseRefreshThread extends Thread {

		private final String[] messages = { decodeMessage(""), decodeMessage("") };
		
		public LicenseRefreshThread() {
			super();
		}

		/**
		 * Same scheme as decode, with the masks cycling 8, 45, 117, 56, 28.
		 */
		private String decodeMessage(String text) {
			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 8;
					break;
				case 1:
					mask = 45;
					break;
				case 2:
					mask = 117;
					break;
				case 3:
					mask = 56;
					break;
				default:
					mask = 28;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			return new String(chars).intern();
		}

		@Override
		public void run() {
			while (true) {
				try {
					if (shuttingDown) {
						if (log.isDebugEnabled()) {
							log.debug(messages[1]);
						}
						return;
					}
					// The flag is tested again inside the monitor after waking, so a shutdown
					// signalled during the wait exits without a final recheck.
					synchronized(this) {
						wait(CHECK_INTERVAL_MS);
						if (shuttingDown) {
							if (log.isDebugEnabled()) {
								log.debug(messages[1]);
							}
							return;
						}
					}
					recheckLicense();
				} catch (InterruptedException e) {
					if (log.isDebugEnabled()) {
						log.debug(messages[0]);
					}
				}
			}
		}
		
		/**
		 * Holding the monitor serializes reload and verify between this loop and refreshLicense
		 * callers, and makes stopRefreshThread's notifyAll wait until a running recheck finishes.
		 */
		protected void recheckLicense() {
			synchronized (this) {
				licenseKey.reload();
				verifyLicense();
			}
		}
	}
}
