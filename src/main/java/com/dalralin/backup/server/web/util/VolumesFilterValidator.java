/*
 * Builds a VolumesFilter from the current web request's parameters: an optional volume name, a
 * tri-state module-enabled flag, a storage pool and two integer sort settings.
 * validateVolumesFilter does the parsing and may throw a WebException when the pool cannot be
 * resolved. getVolumesFilter runs it only on first use and then returns the same filter. The
 * storage pool parameter may hold either a UUID or a pool name; a name is resolved through the
 * storage pool peer client.
 */
package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import org.apache.log4j.Logger;

public class VolumesFilterValidator
{
	private static Logger logger = Logger.getLogger(VolumesFilterValidator.class.getName());
	
	public static final String VOLUME_NAME_FILTER_PARAM_NAME = decode("");
	public static final String STORAGE_POOL_NAME_FILTER_PARAM_NAME = decode("");
	public static final String CP_MODULE_ENABLED_FILTER_PARAM_NAME = decode("");
	
	public static final String ORDER_BY_COL_PARAM_NAME = decode("");
	public static final String ORDER_BY_DIR_PARAM_NAME = decode("");
	private VolumesFilter volumesFilter;
	private Volume volume;
	private WebRequestContext data;
	private Parameters params;
	private Errortable errors;
	/**
	 * Index 0 is the message for a pool name that was not found, index 1 for any other lookup
	 * failure.
	 */
	private static final String[] ERROR_MESSAGES = new String[] { decode(""), decode("") };
	
	// strings are stored XOR-masked and unmasked when the class is loaded
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask depends only on the character's position modulo 5, so the five masks
			// repeat; for example, index 7 gives 7 % 5 = 2 and uses 4.
			switch (i % 5) {
				case 0:
					mask = 80;
					break;
				case 1:
					mask = 43;
					break;
				case 2:
					mask = 4;
					break;
				case 3:
					mask = 92;
					break;
				default:
					mask = 25;
					break;
			}
			// XOR with the same mask undoes itself, and every mask is below 128, so only the low
			// seven bits of each char change.
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning lets equal decoded constants share one String instance.
		return new String(chars).intern();
	}
	
	public VolumesFilterValidator(Volume volume, WebRequestContext data) {
		this.volume = volume;
		this.data = data;
		// Parameters and errors are read from the context once here, so later changes to the
		// context's references are not seen.
		this.params = data.getParameters();
		this.errors = data.getErrors();
	}
	
	public void validateVolumesFilter() throws WebException {
		volumesFilter = new VolumesFilter();
		volumesFilter.setCpModuleEnabled(params.getBoolean(CP_MODULE_ENABLED_FILTER_PARAM_NAME));
		// The presence check lets the filter tell a missing parameter apart from an explicit
		// false, which getBoolean alone cannot show.
		volumesFilter.setUseCpModuleEnabled(params.getString(CP_MODULE_ENABLED_FILTER_PARAM_NAME, null) != null);
		volumesFilter.setVolumeName(params.getString(VOLUME_NAME_FILTER_PARAM_NAME, null));
		String storagePoolParam = params.getString(STORAGE_POOL_NAME_FILTER_PARAM_NAME, null);
		UUID storagePoolID = null;
		if (storagePoolParam != null) {
			try {
				// The value is first tried as a UUID; only a format failure makes it be treated as
				// a pool name.
				storagePoolID = UUID.fromString(storagePoolParam);
			} catch (UUIDFormatException x){
				try {
					// A name lookup that fails stops validation with a WebException, so no pool ID
					// is set.
					storagePoolID = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByStoragePoolName(storagePoolParam).getStoragePoolID();
				} catch (OMException e) {
					throw new WebException(ERROR_MESSAGES[1], e);
				} catch (OMNotFoundException e) {
					throw new WebException(ERROR_MESSAGES[0], e);
				}
			}
			
		}
		volumesFilter.setStoragePoolID(storagePoolID);
		// Absent sort parameters default to 0.
		volumesFilter.setOrderByCol(params.getInt(ORDER_BY_COL_PARAM_NAME, 0));
		volumesFilter.setOrderByDir(params.getInt(ORDER_BY_DIR_PARAM_NAME, 0));
	}
	
	public VolumesFilter getVolumesFilter() throws WebException {
		// Parsing happens once per instance, so later calls return the cached filter even if the
		// request parameters change.
		if (volumesFilter == null) {
			validateVolumesFilter();
		}
		return volumesFilter;
	}
}
