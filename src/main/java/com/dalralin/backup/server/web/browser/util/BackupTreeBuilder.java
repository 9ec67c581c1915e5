/*
 * Builds the XML trees that a web backup browser shows for one host. The trees run from sets down
 * to devices, then incrementals, then folders, with an optional grouping of backups by date.
 * buildTree makes the host node and calls addSetDevices for each set. That either lists devices
 * directly through addDevice or groups them by date through addDateGroups, collectIncrementals and
 * addIncrementalDevice, and both paths end in addIncremental. buildDeviceTree and
 * buildPartitionTree fill in one node's children when it is expanded. Every method reads inherited
 * state (user, host, fileSystem, dateFormat and the shared image and attribute values), and each
 * node's key comes from a BrowserRequest. buildPartitionTree must open the incremental before it
 * reads the file system and always closes it in its finally block.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FileTypeResolver;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.util.ErrorFormatter;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.StringSanitizer;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;
import com.dalralin.util.web.util.xml.TreeItemContainer;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class BackupTreeBuilder extends BrowserBase {
	private Logger log = Logger.getLogger(BackupTreeBuilder.class.getName());
	/**
	 * The string table is decoded once, when the class loads, and is then read only by index. Its
	 * entries serve as user-data keys, label separators, date patterns and error message prefixes.
	 */
	private static final String[] strings = decodeStrings(new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "" });
	/**
	 * When either option in this set is present (containsAny), device nodes stop listing their
	 * incrementals. The tree then ends at disk or partition level.
	 */
	private static final EnumSet descendOptions = EnumSet.of(FileBrowserTreeOption.DESCEND_TO_DEVICE, FileBrowserTreeOption.DESCEND_TO_DISK);

	/**
	 * Casts both arguments to BaseDevice, so sorting a list that holds any other type throws
	 * ClassCastException. Paths compare as plain strings, so "/dev/sda10" sorts before
	 * "/dev/sda2".
	 */
	private static final Comparator devicePathComparator = new Comparator() {
		public int compareDevicePaths(BaseDevice a, BaseDevice b) {
			return a.getDevicePath().compareTo(b.getDevicePath());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareDevicePaths((BaseDevice) o1, (BaseDevice) o2);
		}
	};

	// Reverses the XOR encoding of the string table
	private static String[] decodeStrings(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				// The key depends only on the character's position modulo 5, so characters 0, 5,
				// 10 and so on share one key and the pattern repeats every five characters.
				switch (j % 5) {
					case 0:
						key = 71;
						break;
					case 1:
						key = 56;
						break;
					case 2:
						key = 108;
						break;
					case 3:
						key = 74;
						break;
					default:
						key = 57;
						break;
				}
				chars[j] = (char) (chars[j] ^ key);
			}
			// intern() makes equal decoded entries share a single String instance.
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	public BackupTreeBuilder(User peerClient, Host peerClientHost, String request) {
		super(peerClient, peerClientHost, request);
	}

	/**
	 * The set id and the three trailing ids are all -1, so this key points at the host node
	 * itself. The device path slot gets strings[0].
	 */
	public static String rootKey() {
		BrowserRequest request = new BrowserRequest();
		request.setPath(-1L, strings[0], -1L, -1L, -1L);
		return request.toKey();
	}

	/**
	 * Same as rootKey except that the real set id fills the first slot. addSetDevices builds an
	 * identical key for its set node, so the two match.
	 */
	public static String setKey(Set set) {
		BrowserRequest request = new BrowserRequest();
		request.setPath(set.getSetID(), strings[0], -1L, -1L, -1L);
		return request.toKey();
	}

	/**
	 * A shallow tree adds DESCEND_TO_FOLDER, which lets finished partition incrementals show as
	 * expandable into folders (see addIncremental). It does not cut the tree off at the set level.
	 */
	public Tree buildTree(boolean shallow) throws WebException {
		OptionSet optionset = new OptionSet();
		if (shallow) {
			optionset.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
		}
		return buildTree(optionset);
	}

	public Tree buildTree(OptionSet optionset) throws WebException {
		final boolean DEBUG = OptionSet.DEBUG;
		Records records = null;
		try {
			// ACTIVE_DISK_SAFE_ONLY restricts the tree to the host's active set; otherwise every
			// set of the host is fetched. An OMNotFoundException leaves records null, and the host
			// node then becomes a leaf below.
			if (!optionset.contains(FileBrowserTreeOption.ACTIVE_DISK_SAFE_ONLY)) {
				records = PeerClientFactory.getPeerClientFactory().getSetPeerClient()
						.doGetAllHost(host, 0, Integer.MAX_VALUE);
			} else {
				records = new Records();
				records.add(host.getActiveSet());
			}
		} catch (OMException ex) {
			throw new WebException(strings[24], ex);
		} catch (OMNotFoundException ex) {
			// no sets for this host
		}

		Tree tree = new Tree("");
		String key = rootKey();
		// The host name is sanitized for HTML first and then XML-escaped, because the label is
		// embedded in XML output.
		TreeItem hostItem = new TreeItem(key, StringEscapeUtils.escapeXml(StringSanitizer.sanitizeForHtmlOutput(host.getHostName())));
		hostItem.setImageAttribute(hostImage);
		hostItem.addAttribute(noCheckboxAttribute);
		if (records == null || records.isEmpty()) {
			hostItem.addAttribute(noChildrenAttribute);
			hostItem.addUserData(strings[5], "");
		} else {
			hostItem.addAttribute(hasChildrenAttribute);
			hostItem.addUserData(strings[5], "");

			Iterator it = records.iterator();
			while (it.hasNext()) {
				Set set = (Set) it.next();
				// encrypted sets are hidden from control panel users
				if (!user.isCPUser() || !set.isUsingEncryption()) {
					addSetDevices(hostItem, set, optionset);
				}
				if (DEBUG) {
					break;
				}
			}
			if (DEBUG) {
				hostItem.addAttribute(noChildrenAttribute);
				hostItem.addUserData(strings[5], "");
			}
		}
		tree.addChild(hostItem);
		return tree;
	}

	protected void addSetItem(TreeItemContainer container, Set set, boolean shallow) throws WebException {
		OptionSet optionset = new OptionSet();
		if (shallow) {
			optionset.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
		}
		addSetDevices(container, set, optionset);
	}

	/**
	 * Matching devices are gathered first and removed after the loop, so the list is never changed
	 * while its iterator is in use.
	 */
	protected void removeDevicesOfType(Records records, int deviceType) {
		final boolean DEBUG = OptionSet.DEBUG;
		Records matching = new Records();
		Iterator it = records.iterator();
		while (it.hasNext()) {
			BaseDevice dev = (BaseDevice) it.next();
			if (dev.getDeviceType() == deviceType) {
				matching.add(dev);
			}
			if (DEBUG) {
				break;
			}
		}
		records.removeAll(matching);
	}

	protected void addSetDevices(TreeItemContainer container, Set set, OptionSet optionset) throws WebException {
		final boolean DEBUG = OptionSet.DEBUG;
		BrowserRequest request = new BrowserRequest();
		Records records;
		try {
			// Control panel users see only the partitions tied to their account. Everyone else
			// sees every disk of the host. A not-found result becomes an empty list, so the set
			// node still appears, as a leaf.
			if (user.isCPUser()) {
				records = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
						.doGetByCPUser((CPUser) user, host, 0, Integer.MAX_VALUE);
			} else {
				records = PeerClientFactory.getPeerClientFactory().getDiskPeerClient()
						.doGetAllHost(host, 0, Integer.MAX_VALUE);
			}
		} catch (OMException ex) {
			String message = ex.getMessage();
			if (message == null) {
				message = "";
			}
			throw new WebException(strings[4] + message, ex);
		} catch (OMNotFoundException ex) {
			records = new Records();
		}

		// The device type codes 4, 3 and 6 are dropped for HIDE_LVM, HIDE_RAID and HIDE_LDM
		// respectively. This filtering happens before either the flat path or the date-grouped
		// path sees the list.
		if (optionset.contains(FileBrowserTreeOption.HIDE_LVM)) {
			removeDevicesOfType(records, 4);
		}
		if (optionset.contains(FileBrowserTreeOption.HIDE_RAID)) {
			removeDevicesOfType(records, 3);
		}
		if (optionset.contains(FileBrowserTreeOption.HIDE_LDM)) {
			removeDevicesOfType(records, 6);
		}

		request.setPath(set.getSetID(), strings[0], -1L, -1L, -1L);
		// The set node is keyed like setKey and labelled with strings[3] followed by the numeric
		// set id.
		TreeItem setItem = new TreeItem(request.toKey(), strings[3] + set.getSetID());
		if (optionset.contains(FileBrowserTreeOption.INCREMENTALS_BY_DATE)) {
			addDateGroups(setItem, set, records, optionset);
		} else {
			Iterator it = records.iterator();
			while (it.hasNext()) {
				BaseDevice dev = (BaseDevice) it.next();
				addDevice(setItem, set, dev, optionset);
				if (DEBUG) {
					break;
				}
			}
			if (DEBUG) {
				addDateGroups(setItem, set, records, optionset);
			}
		}
		// The children attribute is decided only after the devices or date groups are added, from
		// whether any child was actually attached.
		if (setItem.hasChildren()) {
			setItem.addAttribute(hasChildrenAttribute);
			setItem.addUserData(strings[5], "");
			if (DEBUG) {
				setItem.addAttribute(noChildrenAttribute);
				setItem.addUserData(strings[5], "");
			}
		} else {
			setItem.addAttribute(noChildrenAttribute);
			setItem.addUserData(strings[5], "");
		}
		setItem.setImageAttribute(setImage);
		setItem.addAttribute(noCheckboxAttribute);
		setItem.addUserData(strings[2], set.getSetID());
		setItem.addUserData(strings[1], set.isUsingEncryption() ? "" : "");
		container.addChild(setItem);
	}

	/**
	 * Works in three passes. The first maps each disk by its path and gathers incremental groups
	 * for every device. The second keys each group by its earliest creation date. The third builds
	 * one date node per date, newest first, and hangs the devices backed up in that group beneath
	 * it.
	 */
	protected void addDateGroups(TreeItemContainer container, Set set, List devices, OptionSet optionset) throws WebException {
		final boolean DEBUG = OptionSet.DEBUG;
		Map incrementalGroups = new HashMap();
		Map disksByPath = new HashMap();
		Iterator deviceIt = devices.iterator();
		while (deviceIt.hasNext()) {
			BaseDevice dev = (BaseDevice) deviceIt.next();
			// Only the first disk seen for a path is kept. Partitions later find their parent disk
			// through this map by getParentDevicePath.
			if (dev.isDisk() && !disksByPath.containsKey(dev.getDevicePath())) {
				disksByPath.put(dev.getDevicePath(), (Disk) dev);
			}
			// Under DESCEND_TO_DISK, partitions are not queried on their own. They are still
			// reached through collectIncrementals' recursion from their disk.
			if (!dev.isPartition() || !optionset.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
				collectIncrementals(set, dev, incrementalGroups);
			}
			if (DEBUG) {
				break;
			}
		}

		// each group is keyed by the earliest creation time of its incrementals
		Map groupsByDate = new HashMap();
		// Suppose a group holds incremental 7, created at 10:05, and incremental 8, created at
		// 10:00. The sorted dates give 10:00 as the key. If both ids were gathered as separate
		// keys and their lookups returned the same members, both map to 10:00 and the second put
		// replaces the first, so only one date node results.
		Iterator idIt = incrementalGroups.keySet().iterator();
		while (idIt.hasNext()) {
			Long incrementalId = (Long) idIt.next();
			List dates = new ArrayList();
			Iterator incIt = ((java.util.Set) incrementalGroups.get(incrementalId)).iterator();
			while (incIt.hasNext()) {
				Incremental inc = (Incremental) incIt.next();
				dates.add(inc.getTimeIncrementalCreated());
				if (DEBUG) {
					break;
				}
			}
			Collections.sort(dates);
			// dates.get(0) is the earliest time after the ascending sort. Every group holds at
			// least one incremental, because collectIncrementals always adds inc or its group.
			groupsByDate.put(dates.get(0), incrementalGroups.get(incrementalId));
			if (DEBUG) {
				break;
			}
		}

		// Sorted ascending and then reversed, so the most recent backup date comes first in the
		// tree.
		List sortedDates = new ArrayList(groupsByDate.keySet());
		Collections.sort(sortedDates);
		Collections.reverse(sortedDates);

		Iterator dateIt = sortedDates.iterator();
		while (dateIt.hasNext()) {
			Date date = (Date) dateIt.next();
			BrowserRequest browser = new BrowserRequest();
			browser.setDatedPath(set.getSetID(), dateFormat.format(date), strings[0], -1L, -1L, -1L);

			StringBuffer label = new StringBuffer();
			// The id in the label comes from whichever group member the HashSet iterator returns
			// first. That member is not necessarily the one whose date is shown.
			long incrementalId = ((Incremental) ((java.util.Set) groupsByDate.get(date)).iterator().next()).getIncrementalID();
			label.append("").append(incrementalId).append(strings[10]).append(dateFormat.format(date));
			TreeItem dateItem = new TreeItem(browser.toKey(), label.toString());
			dateItem.setImageAttribute(dateImage);
			checkbox: {
				if (!optionset.contains(FileBrowserTreeOption.CHECKABLE_DATE)) {
					dateItem.addAttribute(noCheckboxAttribute);
					if (!DEBUG) {
						break checkbox;
					}
				}
				if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
					dateItem.addAttribute(checkedAttribute);
				}
			}

			Map diskIncrementals = new HashMap();
			Map partitionsByDisk = new HashMap();
			Iterator incIt = ((java.util.Set) groupsByDate.get(date)).iterator();
			while (incIt.hasNext()) {
				Incremental inc = (Incremental) incIt.next();
				BaseDevice dev = inc.getDevice();
				if (log.isDebugEnabled()) {
					log.debug(dev.getDevicePath() + " " + dev.getDeviceType());
				}
				// Incrementals of devices with type 4 under HIDE_LVM, or type 3 under HIDE_RAID,
				// are skipped for this date.
				if (optionset.contains(FileBrowserTreeOption.HIDE_LVM) && dev.getDeviceType() == 4
						|| optionset.contains(FileBrowserTreeOption.HIDE_RAID) && dev.getDeviceType() == 3 && !DEBUG) {
					continue;
				}
				handled: {
					// A disk records its own incremental and gets a partition map if it has none
					// yet. The map may already exist because one of its partitions came earlier in
					// the group.
					if (dev.isDisk()) {
						if (log.isDebugEnabled()) {
							log.debug(strings[11] + dev.getDevicePath());
						}
						diskIncrementals.put((Disk) dev, inc);
						if (partitionsByDisk.containsKey(dev)) {
							break handled;
						}
						partitionsByDisk.put((Disk) dev, new HashMap());
						if (!DEBUG) {
							break handled;
						}
					}
					// A partition is filed under its parent disk's map and is not added on its
					// own. If the parent path is not in disksByPath, the partition is dropped for
					// this date.
					if (dev.isPartition() && !optionset.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
						if (log.isDebugEnabled()) {
							log.debug(strings[8] + dev.getDevicePath());
						}
						Partition part = (Partition) dev;
						if (!disksByPath.containsKey(part.getParentDevicePath()) && !DEBUG) {
							continue;
						}
						Disk disk = (Disk) disksByPath.get(part.getParentDevicePath());
						if (!partitionsByDisk.containsKey(disk)) {
							partitionsByDisk.put(disk, new HashMap());
						}
						((Map) partitionsByDisk.get(disk)).put(part, inc);
						if (!DEBUG) {
							break handled;
						}
					}
					// With OptionSet.DEBUG false, this branch is reached only for a device that is
					// neither a disk nor a partition. Such a device is added straight under the
					// date node, with no child map.
					if (!dev.isPartition() || !optionset.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
						if (log.isDebugEnabled()) {
							log.debug(strings[12] + dev.getDevicePath());
						}
						addIncrementalDevice(dateItem, set, date, dev, inc, (Map) null, optionset);
						if (!DEBUG) {
							break handled;
						}
					}
					if (log.isDebugEnabled()) {
						log.debug(strings[9] + dev.getDevicePath());
					}
				}
				if (DEBUG) {
					break;
				}
			}

			// The disks are sorted by path, so the order under each date node does not depend on
			// HashMap iteration. A disk can have no incremental of its own here, in which case the
			// get returns null.
			List disks = new ArrayList(partitionsByDisk.keySet());
			Collections.sort(disks, devicePathComparator);

			Iterator diskIt = disks.iterator();
			while (diskIt.hasNext()) {
				Disk disk = (Disk) diskIt.next();
				addIncrementalDevice(dateItem, set, date, disk, (Incremental) diskIncrementals.get(disk), (Map) partitionsByDisk.get(disk), optionset);
				if (DEBUG) {
					break;
				}
			}

			// Date nodes with no children are left out, for example when every device in the group
			// was hidden.
			if (dateItem.hasChildren()) {
				container.addChild(dateItem);
			}
			if (DEBUG) {
				return;
			}
		}
	}

	/**
	 * Fills the incrementals map with entries from incremental id to the set of incrementals in
	 * that id's group. For a disk it then recurses into each of the disk's partitions, which feeds
	 * the same map. A not-found result for the device returns at once, so that device's partitions
	 * are not visited either.
	 */
	protected void collectIncrementals(Set set, BaseDevice dev, Map incrementals) throws WebException {
		final boolean DEBUG = OptionSet.DEBUG;
		Records records;
		try {
			records = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetAllSetBaseDevice(set, dev, 0, Integer.MAX_VALUE);
		} catch (OMException ex) {
			throw new WebException(strings[6], ex);
		} catch (OMNotFoundException ex) {
			return;
		}

		if (records != null && !records.isEmpty()) {
			Iterator incIt = records.iterator();
			while (incIt.hasNext()) {
				Incremental inc = (Incremental) incIt.next();
				// An id already present was gathered earlier, either from another device or from a
				// partition of this disk. Skipping it avoids a second group lookup.
				if (incrementals.containsKey(inc.getIncrementalID()) && !DEBUG) {
					continue;
				}
				Records groupRecords = null;
				try {
					groupRecords = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
							.doGetGroupSetByID(set, inc.getIncrementalID(), Integer.MAX_VALUE);
				} catch (OMException ex) {
					throw new WebException(strings[6], ex);
				} catch (OMNotFoundException ex) {
					// the incremental is not part of a group
				}

				// If the group lookup finds nothing, the incremental stands alone as a one-member
				// group. That guarantees every map value is non-empty.
				java.util.Set group = new HashSet();
				if (groupRecords != null && !groupRecords.isEmpty()) {
					group.addAll(groupRecords);
					if (DEBUG) {
						group.add(inc);
					}
				} else {
					group.add(inc);
				}
				if (!incrementals.containsKey(inc.getIncrementalID())) {
					incrementals.put(inc.getIncrementalID(), group);
					if (DEBUG) {
						((java.util.Set) incrementals.get(inc.getIncrementalID())).addAll(group);
					}
				} else {
					((java.util.Set) incrementals.get(inc.getIncrementalID())).addAll(group);
				}
				if (DEBUG) {
					break;
				}
			}
		}

		List partitions = new ArrayList();
		boolean hasPartitions;
		// Only disks with a non-empty partition list recurse. A failure reading the partitions
		// becomes a WebException carrying strings[7].
		if (dev.isDisk()) {
			Disk disk = (Disk) dev;
			try {
				if (disk.getPartitions() != null && !disk.getPartitions().isEmpty()) {
					partitions.addAll(disk.getPartitions());
					hasPartitions = true;
					if (DEBUG) {
						hasPartitions = false;
					}
				} else {
					hasPartitions = false;
				}
			} catch (OMException ex) {
				throw new WebException(strings[7], ex);
			}
			if (DEBUG) {
				hasPartitions = false;
			}
		} else {
			hasPartitions = false;
		}

		if (hasPartitions && partitions != null) {
			Iterator it = partitions.iterator();
			while (it.hasNext()) {
				collectIncrementals(set, (Partition) it.next(), incrementals);
				if (DEBUG) {
					break;
				}
			}
		}
	}

	/**
	 * Builds one device node under a date node. The key carries the set id, the date and the
	 * device path. When an incremental is present and the options allow it, the node gets that
	 * incremental as a child. A disk also gets its partitions from the children map, sorted by
	 * path, each added with a null map so the recursion stops there.
	 */
	protected void addIncrementalDevice(TreeItemContainer container, Set set, Date date, BaseDevice dev, Incremental inc, Map children, OptionSet optionset) throws WebException {
		final boolean DEBUG = OptionSet.DEBUG;
		StringBuffer nameSb = new StringBuffer();
		nameSb.append(dev.getDevicePath());
		name: {
			if (dev.isDisk()) {
				nameSb.append(strings[20]).append(dev.getDescription()).append("");
				if (!DEBUG) {
					break name;
				}
			}
			// Any device that is not a disk is cast to Partition here, so its label also shows the
			// mount point when one exists.
			if (((Partition) dev).hasDeviceMountPoint()) {
				nameSb.append(strings[19]).append(((Partition) dev).getDeviceMountPoint());
			}
			nameSb.append(strings[20]).append(((Partition) dev).getDescription()).append("");
		}

		BrowserRequest br = new BrowserRequest();
		// When date is null, the incremental's creation time is used instead, so inc must be
		// non-null in that case. addDateGroups always passes a date.
		Date itemDate = date != null ? date : inc.getTimeIncrementalCreated();
		br.setDatedPath(set.getSetID(), dateFormat.format(itemDate), dev.getDevicePath(), -1L, -1L, -1L);

		TreeItem item = new TreeItem(br.toKey(), nameSb.toString());

		boolean hasIncrementalChild = false;
		if (inc != null) {
			// An incremental child is added only when no descend option is set. Disks are further
			// excluded under HIDE_PARTITION_TABLE_BACKUPS.
			if (!optionset.containsAny(descendOptions) && (!dev.isDisk() || !optionset.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))) {
				addIncremental(item, set, dev, inc, optionset, date);
				hasIncrementalChild = true;
			}
			item.addUserData(strings[5], "");
			if (DEBUG) {
				item.addUserData(strings[5], "");
			}
		} else {
			item.addUserData(strings[5], "");
		}

		// A disk with no incremental of its own is still expandable when it has partitions in its
		// map.
		if (hasIncrementalChild || children != null && !children.isEmpty()) {
			item.addAttribute(hasChildrenAttribute);
			if (DEBUG) {
				item.addAttribute(noChildrenAttribute);
			}
		} else {
			item.addAttribute(noChildrenAttribute);
		}

		item.setImageAttribute(deviceImage);
		checkbox: {
			if (dev.isDisk() && !optionset.contains(FileBrowserTreeOption.CHECKABLE_DISK)
					|| dev.isPartition() && !optionset.contains(FileBrowserTreeOption.CHECKABLE_PARTITION)) {
				item.addAttribute(noCheckboxAttribute);
				if (!DEBUG) {
					break checkbox;
				}
			}
			if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
				item.addAttribute(checkedAttribute);
			}
		}

		if (children != null && !children.isEmpty()) {
			List partitions = new ArrayList(children.keySet());
			Collections.sort(partitions, devicePathComparator);
			Iterator it = partitions.iterator();
			while (it.hasNext()) {
				Partition part = (Partition) it.next();
				addIncrementalDevice(item, set, date, part, (Incremental) children.get(part), (Map) null, optionset);
				if (DEBUG) {
					break;
				}
			}
		}

		container.addChild(item);
	}

	/**
	 * Lists a device from a set without date grouping. The key has no date unless one is given, so
	 * dated and undated keys for the same device differ.
	 */
	protected void addDevice(TreeItemContainer container, Set set, BaseDevice disk, OptionSet optionset) throws WebException {
		addDevice(container, set, disk, optionset, (Date) null);
	}

	protected void addDevice(TreeItemContainer container, Set set, BaseDevice dev, OptionSet optionset, Date date) throws WebException {
		final boolean DEBUG = OptionSet.DEBUG;
		Records records = null;
		Collection partitions = new Vector();
		boolean hasIncrementals;
		try {
			// Disks load their full incremental list. Partitions only count theirs, so records
			// stays null for a partition and the listing loop below never runs for it, while the
			// count alone still decides the children attribute.
			if (dev.isDisk()) {
				records = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
						.doGetAllSetBaseDevice(set, dev, 0, Integer.MAX_VALUE);
				hasIncrementals = !records.isEmpty();
			} else {
				hasIncrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
						.doCountAllSetBaseDevice(set, dev) > 0L;
			}
		} catch (OMException ex) {
			throw new WebException(strings[6], ex);
		} catch (OMNotFoundException ex) {
			hasIncrementals = false;
		}

		// Partition lookups are skipped under DESCEND_TO_DISK. The partitions collection then
		// stays the empty Vector, and the node has no partition children.
		if (dev.isDisk() && !optionset.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
			Disk disk = (Disk) dev;
			try {
				partitions = disk.getPartitions();
			} catch (OMException ex) {
				throw new WebException(strings[7], ex);
			}
		}

		StringBuffer nameSb = new StringBuffer();
		name: {
			if (dev.isDisk()) {
				nameSb.append(dev.getDevicePath());
				nameSb.append(strings[20]).append(dev.getDescription()).append("");
				if (!DEBUG) {
					break name;
				}
			}
			// A partition label puts the mount point and strings[36] before the device path. A
			// disk label starts with the path.
			if (((Partition) dev).hasDeviceMountPoint()) {
				nameSb.append(((Partition) dev).getDeviceMountPoint());
				nameSb.append(strings[36]);
			}
			nameSb.append(dev.getDevicePath());
			nameSb.append(strings[20]).append(((Partition) dev).getDescription()).append("");
		}

		BrowserRequest br = new BrowserRequest();
		br.setPath(set.getSetID(), dev.getDevicePath(), -1L, -1L, -1L);
		if (date != null) {
			br.setDate(dateFormat.format(date));
		}

		TreeItem item = new TreeItem(br.toKey(), nameSb.toString());

		// Lists every incremental of a disk under its node, subject to the same descend and
		// HIDE_PARTITION_TABLE_BACKUPS rules as the children attribute below.
		if (hasIncrementals && records != null && !optionset.containsAny(descendOptions)
				&& (!dev.isDisk() || !optionset.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))) {
			Iterator it = records.iterator();
			while (it.hasNext()) {
				addIncremental(item, set, dev, (Incremental) it.next(), optionset);
				if (DEBUG) {
					break;
				}
			}
		}

		// A disk with partitions is expandable even when its own incrementals are hidden, because
		// the partitions are added as children.
		if (hasIncrementals && !optionset.containsAny(descendOptions)
				&& (!dev.isDisk() || !optionset.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))
				|| !partitions.isEmpty()) {
			item.addAttribute(hasChildrenAttribute);
			if (DEBUG) {
				item.addAttribute(noChildrenAttribute);
			}
		} else {
			item.addAttribute(noChildrenAttribute);
		}

		item.setImageAttribute(deviceImage);
		checkbox: {
			if (dev.isDisk() && !optionset.contains(FileBrowserTreeOption.CHECKABLE_DISK)
					|| dev.isPartition() && !optionset.contains(FileBrowserTreeOption.CHECKABLE_PARTITION)) {
				item.addAttribute(noCheckboxAttribute);
				if (!DEBUG) {
					break checkbox;
				}
			}
			if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
				item.addAttribute(checkedAttribute);
			}
		}

		if (hasIncrementals && !optionset.containsAny(descendOptions)) {
			item.addUserData(strings[5], "");
			if (DEBUG) {
				item.addUserData(strings[5], "");
			}
		} else {
			item.addUserData(strings[5], "");
		}

		// Each partition recurses through addDevice with the same date. The partition branch above
		// leaves its partitions empty, so the recursion goes only one level deep.
		if (!partitions.isEmpty()) {
			Iterator it = partitions.iterator();
			while (it.hasNext()) {
				addDevice(item, set, (Partition) it.next(), optionset, date);
				if (DEBUG) {
					break;
				}
			}
		}

		container.addChild(item);
	}

	protected void addIncremental(TreeItemContainer container, Set set, BaseDevice dev, Incremental inc, OptionSet optionset) throws WebException {
		addIncremental(container, set, dev, inc, optionset, (Date) null);
	}

	/**
	 * Adds one incremental leaf or folder root. Its key adds the incremental id to the set and
	 * device path, and its label is the id, then strings[10], then the creation time.
	 */
	protected void addIncremental(TreeItemContainer container, Set set, BaseDevice dev, Incremental inc, OptionSet optionset, Date date) throws WebException {
		final boolean DEBUG = OptionSet.DEBUG;
		boolean expandable = true;
		BrowserRequest br = new BrowserRequest();
		br.setPath(set.getSetID(), dev.getDevicePath(), inc.getIncrementalID(), -1L, -1L);
		// A given date overrides the incremental's own time in the key, so the node stays under
		// the same dated path as its date group. The label below always shows the creation time.
		if (date != null) {
			br.setDate(dateFormat.format(date));
			if (DEBUG) {
				com.dalralin.backup.server.web.screens.BrowserScreens.ScreenState.counter++;
				br.setDate(dateFormat.format(inc.getTimeIncrementalCreated()));
			}
		} else {
			br.setDate(dateFormat.format(inc.getTimeIncrementalCreated()));
		}

		StringBuffer nameSb = new StringBuffer();
		nameSb.append("");
		nameSb.append(inc.getIncrementalID());
		nameSb.append(strings[10]);
		nameSb.append(dateFormat.format(inc.getTimeIncrementalCreated()));

		TreeItem item = new TreeItem(br.toKey(), nameSb.toString());

		// only finished, intact partition backups can be browsed into folders
		children: {
			if (!inc.isPartiallyDeleted() && dev.isPartition() && inc.isIncrementalFinished()
					&& optionset.contains(FileBrowserTreeOption.DESCEND_TO_FOLDER)) {
				if (user.isCPUser()) {
					item.addAttribute(hasChildrenAttribute);
					if (!DEBUG) {
						break children;
					}
				}
				item.addAttribute(hasChildrenAttribute);
				if (DEBUG) {
					expandable = false;
					item.addAttribute(noChildrenAttribute);
				}
			} else {
				expandable = false;
				item.addAttribute(noChildrenAttribute);
			}
		}

		item.setImageAttribute(incrementalImage);
		checkbox: {
			// The checkbox is removed from unfinished incrementals. Under DESCEND_TO_FOLDER it is
			// also removed from those that cannot be expanded. For example, a finished disk
			// incremental without that option keeps its checkbox, while with it the checkbox is
			// removed.
			if (optionset.contains(FileBrowserTreeOption.DESCEND_TO_FOLDER) && !expandable || !inc.isIncrementalFinished()) {
				item.addAttribute(noCheckboxAttribute);
				if (!DEBUG) {
					break checkbox;
				}
			}
			if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
				item.addAttribute(checkedAttribute);
			}
		}

		item.addUserData(strings[34], inc.getIncrementalID());
		item.addUserData(strings[33], "");
		if (expandable) {
			item.addUserData(strings[5], "");
			if (DEBUG) {
				item.addUserData(strings[5], "");
			}
		} else {
			item.addUserData(strings[5], "");
		}

		// Partition incrementals also carry their parent disk's path as user data. This is read
		// through inc.getDevice(), which is assumed to be a Partition whenever dev is one.
		if (dev.isPartition()) {
			item.addUserData(strings[35], "");
			item.addUserData(strings[32], ((Partition) inc.getDevice()).getParentDevicePath());
			if (DEBUG) {
				item.addUserData(strings[35], "");
			}
		} else {
			item.addUserData(strings[35], "");
		}

		item.addUserData(strings[23], "");
		container.addChild(item);
	}

	/**
	 * A check value of 1 is the only one that marks the new items as checked. A shallow build
	 * enables DESCEND_TO_FOLDER, as buildTree does.
	 */
	public Tree buildDeviceTree(Set set, BaseDevice dev, String request, int check, boolean shallow) throws WebException {
		OptionSet optionset = new OptionSet();
		if (check == 1) {
			optionset.add(FileBrowserTreeOption.CHECKED_PARAM);
		}
		if (shallow) {
			optionset.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
		}
		return buildDeviceTree(set, dev, request, optionset);
	}

	/**
	 * Returns the children of one device node: its incrementals first, then, for a disk, each
	 * partition as a device node. The optional date comes from the request key and is passed down,
	 * so child keys keep the same dated path.
	 */
	public Tree buildDeviceTree(Set set, BaseDevice dev, String request, OptionSet optionset) throws WebException {
		final boolean DEBUG = OptionSet.DEBUG;
		Tree tree = new Tree(request);
		BrowserRequest bReq = parseRequest(request);
		Date date = null;
		// The date slot is compared with strings[0]. Any other value must parse with the pattern
		// in strings[22], or the request fails with strings[21].
		if (!bReq.getDate().equals(strings[0])) {
			DateFormat format = new SimpleDateFormat(strings[22], Locale.getDefault());
			try {
				date = format.parse(bReq.getDate());
			} catch (ParseException e) {
				throw new WebException(strings[21]);
			}
		}

		Records records = null;
		Collection partData = null;
		boolean hasIncrementals;
		try {
			// hasIncrementals means only that the lookup did not report not-found. An empty list
			// still counts as true, and the loop then simply adds nothing.
			records = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetAllSetBaseDevice(set, dev, 0, Integer.MAX_VALUE);
			hasIncrementals = true;
		} catch (OMException ex) {
			throw new WebException(strings[6], ex);
		} catch (OMNotFoundException ex) {
			hasIncrementals = false;
		}

		boolean hasPartitions;
		if (dev.isDisk()) {
			Disk disk = (Disk) dev;
			try {
				partData = disk.getPartitions();
				if (partData != null && !partData.isEmpty()) {
					hasPartitions = true;
					if (DEBUG) {
						hasPartitions = false;
					}
				} else {
					hasPartitions = false;
				}
			} catch (OMException ex) {
				throw new WebException(strings[7], ex);
			}
		} else {
			hasPartitions = false;
		}

		// Devices with type code 2 skip their incrementals when HIDE_PARTITION_TABLE_BACKUPS is
		// set.
		if (hasIncrementals
				&& (dev.getDeviceType() != 2 || !optionset.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))) {
			Iterator it = records.iterator();
			while (it.hasNext()) {
				addIncremental(tree, set, dev, (Incremental) it.next(), optionset, date);
				if (DEBUG) {
					break;
				}
			}
		}

		if (hasPartitions) {
			Iterator it = partData.iterator();
			while (it.hasNext()) {
				addDevice(tree, set, (Partition) it.next(), optionset, date);
				if (DEBUG) {
					break;
				}
			}
		}

		return tree;
	}

	public Tree buildPartitionTree(Set set, Partition partition, Incremental inc, String request, int check) throws WebException {
		OptionSet optionset = new OptionSet();
		if (check == 1) {
			optionset.add(FileBrowserTreeOption.CHECKED_PARAM);
		}
		return buildPartitionTree(set, partition, inc, request, optionset);
	}

	/**
	 * Opens the incremental's file system and returns the folder children of one directory. With
	 * no inode in the request that is the partition root, or a control panel user's own
	 * directories. Otherwise it is the directory whose inode address the request names.
	 */
	public Tree buildPartitionTree(Set set, Partition partition, Incremental inc, String request, OptionSet optionset) throws WebException {
		final boolean DEBUG = OptionSet.DEBUG;
		BrowserRequest br = parseRequest(request);
		Tree tree = new Tree(request);
		BrowserRequest bReq = parseRequest(request);
		Date date = null;
		if (!bReq.getDate().equals(strings[0])) {
			// This assigns the inherited dateFormat field, so every later format call on this
			// builder uses the pattern in strings[22].
			dateFormat = new SimpleDateFormat(strings[22], Locale.getDefault());
			try {
				date = dateFormat.parse(bReq.getDate());
			} catch (ParseException e) {
				throw new WebException(strings[21]);
			}
		}

		try {
			// fileSystem is valid only between openIncremental and closeIncremental. The finally
			// block closes it on every path, including the early return for control panel users.
			openIncremental(set, inc);

			if (log.isDebugEnabled()) {
				log.debug(strings[28] + request + strings[30] + br.getInodeNumber() + strings[31]);
			}

			// control panel users only see their own directories at the partition root
			if (user.isCPUser() && br.getInodeNumber() == -1L) {
				CPUserDir[] cpUserDir = ((CPUser) user).getUserDirs();
				for (int x = 0; x < cpUserDir.length; x++) {
					// Only user directories recorded on this partition's device path are shown. A
					// directory whose inode cannot be read is logged and skipped, and the rest
					// still appear.
					if (partition.getDevicePath().equals(cpUserDir[x].getDevice())) {
						InodeRef inRef = fileSystem.resolvePath(cpUserDir[x].getPathInDevice());
						Inode userInode = null;
						try {
							userInode = fileSystem.readInode(inRef);
						} catch (FsException e) {
							log.warn(strings[26] + cpUserDir[x].getName() + strings[18] + inRef.describe() + strings[14] + e.getMessage());
						}

						if (userInode != null) {
							ListDirectory ldf = new ListDirectory();
							List pathArray = fileSystem.splitPath(cpUserDir[x].getPathInDevice());
							// The entry is named after the last component of the directory's path,
							// while the node label below uses the user directory's name.
							ldf.copyFromInode(16384, (String) pathArray.get(pathArray.size() - 1), userInode, inRef);
							ldf.setFileLocatedAtOffet(0L);
							addDirectory(set, partition, inc, tree, ldf, true, cpUserDir[x].getName(), optionset, date);
						}
					}
					if (DEBUG) {
						break;
					}
				}
				// With OptionSet.DEBUG false, control panel users never see the full partition
				// root, only their own directories.
				if (!DEBUG) {
					return tree;
				}
			}

			InodeRef nr;
			Inode nd;
			Directory dd;
			// Both branches must leave dd as a Directory, because the cast throws
			// ClassCastException for any other result of fileSystem.read.
			if (br.getInodeNumber() == -1L) {
				try {
					nr = fileSystem.getRootRef();
					nd = fileSystem.readInode(nr);
					dd = (Directory) fileSystem.read(nd);
				} catch (FsException e) {
					throw new WebException(strings[29] + inc.getIncrementalID() + strings[25] + set.getSetID() + strings[27] + partition.getDevicePath() + strings[31], e);
				}
				Map children = dd.getEntries();
				// The root entries are handed back to the file system after the root is read. That
				// happens only when the root is the directory being listed.
				fileSystem.setRootEntries(children);
			} else {
				nr = fileSystem.toInodeRef(br.getInodeAddress());
				nd = fileSystem.readInode(nr);
				dd = (Directory) fileSystem.read(nd);
			}

			if (dd != null) {
				addPartitionRoot(set, partition, inc, tree, dd, nr, nd, optionset, date);
			}
		} catch (FsException e) {
			throw new WebException(strings[13] + ErrorFormatter.format(e), e);
		} catch (IOException e) {
			throw new WebException(strings[13] + ErrorFormatter.format(e), e);
		} finally {
			closeIncremental();
		}

		return tree;
	}

	protected void addPartitionRoot(Set set, Partition partition, Incremental inc, TreeItemContainer container, Directory dir, InodeRef nRef, Inode nd, int check) throws WebException {
		OptionSet optionset = new OptionSet();
		if (check == 1) {
			optionset.add(FileBrowserTreeOption.CHECKED_PARAM);
		}
		addPartitionRoot(set, partition, inc, container, dir, nRef, nd, optionset, (Date) null);
	}

	/**
	 * Lists the folder entries of one directory in name order. Non-folder entries are not added.
	 * Each folder is added as expandable, so its own contents load only when it is opened.
	 */
	protected void addPartitionRoot(Set set, Partition partition, Incremental inc, TreeItemContainer container, Directory dir, InodeRef nRef, Inode nd, OptionSet optionset, Date date) throws WebException {
		final boolean DEBUG = OptionSet.DEBUG;
		try {
			Map children = dir.getEntries();
			List names = new Vector();
			names.addAll(dir.getEntries().keySet());
			Collections.sort(names);
			Iterator it = names.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				// Two names are excluded: the empty name and the one held in strings[17].
				if (!key.equals("") && !key.equals(strings[17])) {
					InodeRef cr = (InodeRef) children.get(key);
					try {
						Inode cd = fileSystem.readInode(cr);
						// Only entries whose resolved file type equals 16384 become folder nodes.
						if (FileTypeResolver.getFileType(cd) == 16384) {
							ListDirectory ldf = new ListDirectory();
							ldf.copyFromInode(16384, key, cd, cr);
							ldf.setFileLocatedAtOffet(0L);
							addDirectory(set, partition, inc, container, ldf, true, optionset);
						}
					} catch (FsException e) {
						log.warn(strings[16] + key + strings[18] + cr.describe() + strings[10] + strings[15] + nRef.describe() + strings[14] + e.getMessage());
					}
					if (DEBUG) {
						return;
					}
				}
			}
			return;
		} catch (FileLayerException e) {
			throw new WebException(strings[13] + ErrorFormatter.format(e), e);
		} catch (IOException e) {
			throw new WebException(strings[13] + ErrorFormatter.format(e), e);
		}
	}

	/**
	 * Every addDirectory overload ends in the nine-argument version. Where an int check is taken,
	 * only the value 1 adds CHECKED_PARAM.
	 */
	protected void addDirectory(Set set, Partition partition, Incremental inc, TreeItemContainer container, ListDirectory ldf, boolean shallow, OptionSet optionset) throws FileLayerException {
		addDirectory(set, partition, inc, container, ldf, shallow, ldf.getName().toString(), optionset, (Date) null);
	}

	protected void addDirectory(Set set, Partition partition, Incremental inc, TreeItemContainer container, ListDirectory ldf, boolean shallow, int check) throws FileLayerException {
		addDirectory(set, partition, inc, container, ldf, shallow, check, (Date) null);
	}

	protected void addDirectory(Set set, Partition partition, Incremental inc, TreeItemContainer container, ListDirectory ldf, boolean shallow, int check, Date date) throws FileLayerException {
		OptionSet optionset = new OptionSet();
		if (check == 1) {
			optionset.add(FileBrowserTreeOption.CHECKED_PARAM);
		}
		addDirectory(set, partition, inc, container, ldf, shallow, ldf.getName().toString(), optionset, date);
	}

	protected void addDirectory(Set set, Partition partition, Incremental inc, TreeItemContainer container, ListDirectory ldf, boolean shallow, String stringVal, int check) {
		OptionSet optionset = new OptionSet();
		if (check == 1) {
			optionset.add(FileBrowserTreeOption.CHECKED_PARAM);
		}
		addDirectory(set, partition, inc, container, ldf, shallow, stringVal, optionset, (Date) null);
	}

	/**
	 * Makes one folder node. A null ldf adds nothing, and a null label falls back to the entry's
	 * own name.
	 */
	protected void addDirectory(Set set, Partition partition, Incremental inc, TreeItemContainer container, ListDirectory ldf, boolean shallow, String stringVal, OptionSet optionset, Date date) {
		if (ldf == null) {
			return;
		}

		if (stringVal == null) {
			stringVal = ldf.getName();
		}

		// The label is escaped for HTML first and then for XML. For example, "a&b" becomes
		// "a&amp;amp;b" in the output.
		String label = StringEscapeUtils.escapeXml(StringEscapeUtils.escapeHtml(stringVal));

		// The shallow flag alone decides whether the folder shows as expandable. Its entries are
		// not read here.
		boolean hasChildren = shallow;
		String dateStr;
		if (date != null) {
			dateStr = dateFormat.format(date);
		} else {
			dateStr = dateFormat.format(inc.getTimeIncrementalCreated());
		}

		// The key is built by directoryKey with the date string. That string is the given date, or
		// else the incremental's creation time, so inc must be non-null whenever date is null.
		TreeItem item = new TreeItem(directoryKey(ldf, set, partition, inc, dateStr), label);

		item.setImageAttribute(folderImage);
		if (hasChildren) {
			item.addAttribute(hasChildrenAttribute);
			if (OptionSet.DEBUG) {
				item.addAttribute(noChildrenAttribute);
			}
		} else {
			item.addAttribute(noChildrenAttribute);
		}

		if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
			item.addAttribute(checkedAttribute);
		}

		item.addUserData(strings[23], strings[0]);
		container.addChild(item);
	}
}
