/*
 * Takes a snapshot of the server's license state when it is built. The constructor reads the
 * LicenseKeyManager and LicenseChecker singletons, BUServer's product code and disk-usage flags,
 * and the total disk usage of all volumes from the volume peer client. After that, the getters
 * only return the stored values or fixed messages, so a new instance is needed to see later
 * changes. Disk usage is checked against the stored limit, where 0xffffffffL means no limit.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.key.LicenseKeyManager;
import com.dalralin.util.key.ProductCodes;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class LicenseKeyStatus implements Serializable {
	/**
	 * Changing the fields without changing this ID may break deserializing instances written under
	 * the older class shape.
	 */
	private static final long serialVersionUID = 2L;

	/** internal format version */
	private long keyVersion = 0x101 << 8;

	/** product UUID (installed product) */
	private UUID productKey;

	/** is license file present. */
	private boolean keyFileExists;

	/** signature and version ok. */
	private boolean keyOK;

	private String lastErrorMsg;

	/** app is Metered Billing license. */
	private boolean isMeteredBilling;

	private boolean isMeteredBillingStatusOK;

	private boolean maxDiskUsageReportFailuresExceeded;

	private long diskUsage;

	private long diskUsageLimit;

	/** product is time limited */
	private boolean isTimeLimited;

	/** if true, then product is expired. */
	private boolean isExpired;

	/** expire date */
	private Date expireDate;

	private boolean maxTimeLimitFailuresExceeded;

	private boolean isPooledLicense;
	private boolean isPooledLicenseStatusOK;

	private boolean maxPooledLicenseReportFailuresExceeded;

	/**
	 * last error message of the pooled license report
	 */
	private String pooledLicenseReportLastErrMsg;

	/** installed product code */
	private String installedProductCodeString;

	/** from license key */
	private String licensedProductCodeString;

	/** is product ok */
	private boolean productOK;

	private boolean canRun;

	private boolean diskUsageApplies;

	private List warnings;

	/**
	 * By index, these are the messages for pooled-license report failures, disk-usage report
	 * failures, time-limit failures, an unlimited disk limit and an unsupported metered-billing
	 * setup.
	 */
	private static final String[] MESSAGES = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };

	// strings are stored XOR-masked and unmasked when the class is loaded
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 50;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 99;
					break;
				case 3:
					mask = 96;
					break;
				default:
					mask = 51;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public LicenseKeyStatus() {

		// Every value is read here once and is never refreshed.
		LicenseKeyManager keyRecord = LicenseKeyManager.getInstance();

		productKey = keyRecord.getProductKey();
		keyFileExists = keyRecord.keyFileExists();
		keyOK = keyRecord.isKeyOK();
		warnings = keyRecord.getWarnings();
		lastErrorMsg = keyRecord.getLastErrorMsg();

		isTimeLimited = keyRecord.isTimeLimited();
		licensedProductCodeString = ProductCodes.format(keyRecord.getProductCode());
		isMeteredBilling = keyRecord.isMeteredBilling();
		isPooledLicense = keyRecord.isPooledLicense();

		final LicenseChecker licenseChecker = LicenseChecker.getInstance();

		// if true, then product is expired.
		isExpired = licenseChecker.isExpiryActive();
		expireDate = licenseChecker.getExpiryDate();
		maxTimeLimitFailuresExceeded = licenseChecker.isExpired();

		isMeteredBillingStatusOK = licenseChecker.isNotLicensed();
		maxDiskUsageReportFailuresExceeded = licenseChecker.alwaysValid();
		diskUsageLimit = licenseChecker.getDiskLimitBytes();
		isPooledLicenseStatusOK = licenseChecker.isCountLimitExceeded();
		maxPooledLicenseReportFailuresExceeded = licenseChecker.isCountLimitOk();
		pooledLicenseReportLastErrMsg = licenseChecker.getCountMessage();

		/** if the product can run. */
		canRun = licenseChecker.isLicensed();
		/** Installed vs key */
		installedProductCodeString = ProductCodes.format(BUServer.getProductCode());
		productOK = licenseChecker.checkLicenseKey();

		try {
			// If the sum cannot be fetched, -1 is stored; isDiskUsageOK then treats any limit
			// above -1 as not reached.
			diskUsage = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doSumDiskUsageAllVolumes();
		}
		catch (OMException e) {
			diskUsage = -1;
		}

		// Disk usage counts as applying if it is either licensed or billed.
		diskUsageApplies = BUServer.isDiskUsageLicensed() || BUServer.isDiskUsageBilled();
	}

	public long getKeyVersion() {
		return keyVersion;
	}

	/** product UUID (installed product) */
	public UUID getProductKey() {
		return productKey;
	}

	/** is license file present. */
	public boolean keyFileExists() {
		return keyFileExists;
	}

	/** signature and version ok. */
	public boolean keyOK() {
		return keyOK;
	}

	/** optional warnings */
	public List getWarnings() {
		return warnings;
	}

	public String getLastErrorMsg() {
		return lastErrorMsg;
	}

	public boolean isTimeLimited() {
		return isTimeLimited;
	}

	/** if true, then product is expired. */
	public boolean isExpired() {
		return isExpired;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public boolean maxTimeLimitFailuresExceeded() {
		return maxTimeLimitFailuresExceeded;
	}

	public String getMaxTimeLimitFailuresExceededMsg() {
		return MESSAGES[2];
	}

	/** installed product code */
	public String getInstalledProductCodeString() {
		return installedProductCodeString;
	}

	public String getLicensedProductCodeString() {
		return licensedProductCodeString;
	}

	public boolean isProductOK() {
		return productOK;
	}

	public boolean canRun() {
		return canRun;
	}

	/** app is Metered Billing license. */
	public boolean isMeteredBilling() {
		return isMeteredBilling;
	}

	public boolean isMeteredBillingStatusOK() {
		return isMeteredBillingStatusOK;
	}

	public boolean maxDiskUsageReportFailuresExceeded() {
		return maxDiskUsageReportFailuresExceeded;
	}

	public String getMaxDiskUsageReportFailuresExceededMsg() {
		return MESSAGES[1];
	}

	public String getMeteredBillingNotSupportedMsg() {
		return MESSAGES[4];
	}

	public String getMaxPooledLicenseReportFailuresExceededMsg() {
		return MESSAGES[0];
	}

	public boolean isPooledLicense() {
		return isPooledLicense;
	}

	public boolean isPooledLicenseStatusOK() {
		return isPooledLicenseStatusOK;
	}

	public String getPooledLicenseReportLastErrMsg() {
		return pooledLicenseReportLastErrMsg;
	}

	public boolean maxPooledLicenseReportFailuresExceeded() {
		return maxPooledLicenseReportFailuresExceeded;
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public String getDiskUsageString() {
		return Quota.getFriendlyDiskString(diskUsage);
	}

	public boolean isDiskUsageLimited() {
		// Only the exact value 0xffffffffL counts as no limit; every other value, including 0, is
		// a limit.
		return diskUsageLimit != 0xffffffffL;
	}

	public long getDiskUsageLimit() {
		return diskUsageLimit;
	}

	public String getDiskUsageLimitString() {
		// The unlimited case shows a fixed message instead of a formatted size.
		if (diskUsageLimit == 0xffffffffL) {
			return MESSAGES[3];
		} else {
			return Quota.getFriendlyDiskString(diskUsageLimit);
		}
	}

	public boolean isDiskUsageOK() {
		// Usage equal to the limit fails here; with a limit of 100, usage 99 is OK and usage 100
		// is not.
		return (!isDiskUsageLimited()) || (diskUsage < diskUsageLimit);
	}

	public boolean getDiskUsageApplies() {
		return diskUsageApplies;
	}

	public String toString() {
		// Every field is listed by reflection, including the warnings list and the error messages.
		return ToStringBuilder.reflectionToString(this);
	}
}
