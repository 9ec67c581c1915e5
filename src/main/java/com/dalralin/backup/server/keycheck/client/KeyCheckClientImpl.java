/*
 * Answers licence questions by passing each call to the shared LicenseChecker instance, and
 * addAgent uses those answers to decide whether a host may be saved. Nothing is cached here, so
 * every call sees the checker's current state.
 */
package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.key.KeyException;

/** Answers licence questions from this server's LicenseChecker. */
public class KeyCheckClientImpl implements KeyCheckClient {
	public boolean isModuleEnabled(long featureId) throws KeyException {
		LicenseChecker checker = LicenseChecker.getInstance();
		// Both checks must pass, so an unlicensed server reports every module as off, whatever
		// features it lists.
		return checker.isLicensed() && checker.hasFeature(featureId);
	}

	/**
	 * Counts the host against the licence when its type or its MySQL module
	 * changes, and saves it if the licence allows it.
	 */
	public boolean addAgent(Host host, boolean hostTypeChanged, boolean mysqlModuleChanged)
			throws KeyException, OMException, LicenseFeatureExceededException {
		LicenseChecker checker = LicenseChecker.getInstance();
		// The host-type limit is checked first and fails with false, and the host is not saved.
		// When neither change flag is set, the host is saved with no licence check.
		if (hostTypeChanged && !checker.isWithinLimitPlusOne(host.getHostType())) {
			return false;
		}
		if (mysqlModuleChanged && host.isMySQLBackupModuleEnabled() && !checker.canAddFeatureOne()) {
			throw new LicenseFeatureExceededException(LicenseChecker.getFeatureErrorMessage());
		}
		host.save();
		return true;
	}

	public boolean checkDiskUsageOK() {
		return LicenseChecker.getInstance().checkDiskUsage();
	}
}
