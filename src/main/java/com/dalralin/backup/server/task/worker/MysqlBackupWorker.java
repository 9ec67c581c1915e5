/*
 * Builds and runs a MySQL instance backup from a stored filesystem snapshot. doWork loads the
 * incremental record through the peer client and parses the job's configuration XML. It then
 * writes the instance settings and resolved directories into that XML, and walks its groups and
 * items to build a list of FileEntry paths, pruning nodes that are not included. Each entry is
 * resolved in the SnapshotReader: non-directories become FileSpecs, and directories add their
 * direct non-directory children. The edited XML is appended as one more entry, and the whole list
 * is handed to an AgentBackupWorker. While TaskWorker.flag is nonzero, each loop stops after its
 * first element.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.FileTypeResolver;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.fs.SnapshotReader;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.file.FileSpec;
import com.dalralin.backup.server.task.worker.file.XmlFileEntry;
import com.dalralin.backup.server.xml.XmlDocument;
import com.dalralin.util.ServerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MysqlBackupWorker extends TaskWorker {
	
	protected static Logger log;

	public static String separator;
	
	/**
	 * Suffixes appended to a table/item path in collectFileEntries; a missing suffixD file in the
	 * snapshot is skipped in doWork rather than failing the run when the flag is 0.
	 */
	public static String suffixA;
	public static String suffixB;
	public static String suffixC;
	public static String suffixD;
	public static String prefix;
	
	/**
	 * Config section keys under which addTableEntries records each log name (indexKey) and each
	 * table line (tableKey).
	 */
	public static String indexKey;
	public static String tableKey;
	/**
	 * outputName is passed to the AgentBackupWorker; xmlName is the name under which the edited
	 * config is stored.
	 */
	public static String outputName;
	public static String xmlName;
	
	/**
	 * Shared message and element-name table, filled once by the static initializer and indexed by
	 * position throughout the class.
	 */
	private static final String[] strings;
	
    /**
     * Root keys handed to the resolve methods; dataRoot is used when building snapshot lookup
     * paths and mysqlRoot when building entry names.
     */
    public String  dataRoot = MysqlBackupWorker.strings[11],
    				mysqlRoot = MysqlBackupWorker.strings[10];

	protected Host host;
	protected MYSQLIncremental incremental;
	protected XmlDocument config;
	
	/**
	 * These five values form the lookup key passed to doGetByPK in loadIncremental.
	 */
	private long setId;
	private long incrementalId;
	private long serverId;
	private long timestamp;
	private String instanceName;	
	private String configXml;
	/**
	 * Set through setRootPath and read only when doWork opens the SnapshotReader.
	 */
	protected String rootPath;
	
	protected boolean aborted;
	
	/**
	 * Collects FileSpec and XmlFileEntry objects in the order the backup worker receives them.
	 */
	protected Vector pendingEntries;
	
	static {
		// Each of the 41 entries passes through unscrambleChars and then unscrambleString, and its
		// index in the table matches its index in strings.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = unscrambleString(unscrambleChars(encoded[i]));
		}
		strings = decoded;
		
		log = Logger.getLogger(MysqlBackupWorker.class.getName());
		separator = "";
		suffixA = unscrambleString(unscrambleChars(""));
		suffixB = unscrambleString(unscrambleChars(""));
		suffixC = unscrambleString(unscrambleChars(""));
		suffixD = unscrambleString(unscrambleChars(""));
		prefix = "";
		indexKey = unscrambleString(unscrambleChars(""));
		tableKey = unscrambleString(unscrambleChars(""));
		outputName = unscrambleString(unscrambleChars(""));
		xmlName = unscrambleString(unscrambleChars(""));
	}
		
	/**
	 * Only stores the identifiers and configuration text; no lookup or parsing happens until
	 * doWork.
	 */
	public MysqlBackupWorker(TaskSignal signal, TaskRun taskRun,long setId,long incrementalId,long serverId, long timestamp, String instanceName,String configXml) {
		super( signal,  taskRun);
		this.setId = setId;
		this.incrementalId = incrementalId;
		this.serverId = serverId;
		this.timestamp = timestamp;
		this.instanceName = instanceName;
		this.configXml = configXml;
		this.aborted = false;
		this.pendingEntries = new Vector();
	}
	
	@Override
	public void doWork() throws ServerException, InterruptedException {
		// The flag is read once, so every check in this run sees the same value.
		int flag = TaskWorker.flag;
		
		SnapshotReader reader = null;
		
		try {
			this.host = this.run.getHost();

			// Load the MYSQLIncremental object through the peer client.
			this.incremental = loadIncremental();

			// Parse the configuration XML into a document tree.
			this.config = parseConfig();

			applyMysqlSettings();
			
			// Load the Vector<FileEntry> from the XmlDocument.
			Vector rawFileEntries = collectFileEntries();

			// Open the snapshot reader
			reader = new SnapshotReader(this.host,
					this.incremental.getIncremental().getSet(), 
					this.incremental.getMysqlInstance().getPartition(), 
					this.incremental.getIncremental(), 
					this.rootPath);
			reader.open();
			
			SnapshotReader.NodeRecord nr = null;
			
			// Each entry's path is looked up in the snapshot, while its name becomes the name
			// stored in the backup.
			for (FileEntry fileEntry : (Vector<FileEntry>) rawFileEntries) {
				InodeRef fileRef = reader.resolvePath(fileEntry.getPath());
				Inode fileInode;
				if(fileRef != null) {
					fileInode = reader.toKey(fileRef);
				} else {
					// A missing file fails the run unless its name ends with suffixD and the flag
					// is 0, in which case it is skipped.
					if(!fileEntry.getName().endsWith(MysqlBackupWorker.suffixD) || (flag != 0)) {
						if(fileEntry.getName() != null) {
							log.info(MysqlBackupWorker.strings[1] + fileEntry.getName());
						}
						if(fileEntry.getPath() != null) {
							log.info(MysqlBackupWorker.strings[2] + fileEntry.getPath());
						}
						if(fileEntry.getName() == null && fileEntry.getPath() == null) {
							log.info(MysqlBackupWorker.strings[3]);
						}
						throw new ServerException(MysqlBackupWorker.strings[7] + fileEntry.getName() + MysqlBackupWorker.strings[0]);
					} else { 
						continue;
					}
				}
				
				// 16384 is the directory type; anything else is added as a single file
				int type = FileTypeResolver.getType(fileInode);
				if(type != 16384) {
					// The record is looked up by path again because lookupRecord returns the
					// NodeRecord that FileSpec needs, not an Inode.
					nr = reader.lookupRecord(fileEntry.getPath());
					if(nr != null) {
						pendingEntries.add(new FileSpec(nr, fileEntry.getName()));
						if(flag == 0) {
							continue;
						}
					} else {
						throw new ServerException(MysqlBackupWorker.strings[7] + fileEntry.getName() + MysqlBackupWorker.strings[0]);
					}
				}
						
				// Add the files directly inside the directory
				Map children = reader.getDirectory(fileInode).getEntries();
				// Only direct children are listed: subdirectories are skipped and not descended
				// into, and the child named strings[4] is skipped while the flag is 0.
				for (String childName : (Set<String>) children.keySet()) {
					if(!childName.equals("") && (!childName.equals(MysqlBackupWorker.strings[4]) || (flag != 0))) {
						
						Inode childInode = reader.toKey((InodeRef) children.get(childName));
						type = FileTypeResolver.getType(childInode);
						if(type != 16384) {
							// Child records are addressed by joining the parent path and the child
							// name with the separator, and their names are built the same way.
							nr = reader.lookupRecord(fileEntry.getPath() + separator + childName);
							pendingEntries.add(new FileSpec(nr,fileEntry.getName() + separator + childName));
							
						}
						if(flag != 0) {
							break;
						}
					}	
				}
				if(flag != 0) {
					break;
				}
			}
			
			try {
				// The config is serialized only after applyMysqlSettings and collectFileEntries,
				// so the stored XML has the settings, the pruned groups and items, and the table
				// and log records.
				pendingEntries.add(new XmlFileEntry(config.toBytes(), MysqlBackupWorker.xmlName));
			} catch (TransformerException e) {
				throw new ServerException(MysqlBackupWorker.strings[6]);
			} catch (UnsupportedEncodingException e) {
				throw new ServerException(MysqlBackupWorker.strings[5]);
			} 
			
			AgentBackupWorker worker = new AgentBackupWorker(signal, run, MysqlBackupWorker.outputName, 0, pendingEntries,65549l);
			
			worker.doWork();
			
		} finally {
			// The reader is closed on both success and failure, but only if its construction got
			// that far.
			if(reader != null) {
				reader.close();
			}
		}
	
	}
	
	/**
	 * Loads the MYSQLIncremental through the peer client.
	 * @throws ServerException
	 */
	protected MYSQLIncremental loadIncremental() throws ServerException {
		// host must already be set, as doWork does before calling this; its UUID is passed as two
		// longs, the most significant bits first.
		MYSQLIncremental incremental;
		
		try {
			incremental = PeerClientFactory.
				getPeerClientFactory().getMYSQLIncrementalPeerClient().
				doGetByPK(
						setId,
						incrementalId,
						host.getHostID().getMostSignificantBits(), 
						host.getHostID().getLeastSignificantBits(),
						instanceName,
						timestamp,
						serverId
				);
		} catch(OMException e) {
			// A lookup failure and a missing record are reported with different messages, and both
			// keep the original cause.
			throw new ServerException(MysqlBackupWorker.strings[32],e);
		} catch(OMNotFoundException e) {
			throw new ServerException(MysqlBackupWorker.strings[31],e);
		}
		return incremental;
	}
	
	protected XmlDocument parseConfig() throws ServerException {
		Document doc = null;
		ByteArrayInputStream stringInputStream = null;
		
		try {
			// The configuration text is encoded with the charset named in strings[39] before
			// parsing.
			stringInputStream = new ByteArrayInputStream(configXml.getBytes(MysqlBackupWorker.strings[39]));
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External entities and DTDs are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(stringInputStream);
			// normalize merges adjacent text nodes, so the getNodeValue calls in XmlNode read
			// whole values.
			doc.getDocumentElement().normalize();
			return new XmlDocument(doc);
		} catch (ParserConfigurationException e) {
			// falls through and returns null
		} catch (SAXException e) {
			throw new ServerException(MysqlBackupWorker.strings[38]);
		} catch (IOException e) {
			throw new ServerException(MysqlBackupWorker.strings[37]);
		} finally {
			try {
				// A failure while closing is only logged, so it cannot hide the parse result or
				// exception.
				if(stringInputStream != null) stringInputStream.close();
			} catch(Throwable t) {
				log.error(MysqlBackupWorker.strings[40]);
			}
		}
		return null;
	}	
	
	/**
	 * Writes the MySQL instance settings and the resolved directories into the config document.
	 */
	protected void applyMysqlSettings() {
		
		// Needs both incremental and config loaded; the port and socket type are turned into text
		// by string concatenation.
		this.config.setOrCreateElement(XmlDocument.settingsSection,  MysqlBackupWorker.strings[16],
				this.incremental.getMysqlInstance().getMysqlUser());
		
		this.config.setOrCreateElement(XmlDocument.settingsSection, MysqlBackupWorker.strings[20],
				this.incremental.getMysqlInstance().getMysqlPass());
		
		this.config.setOrCreateElement(XmlDocument.settingsSection, MysqlBackupWorker.strings[18],
				""+this.incremental.getMysqlInstance().getMysqlPort());
		
		this.config.setOrCreateElement(XmlDocument.settingsSection, MysqlBackupWorker.strings[17],
				""+this.incremental.getMysqlInstance().getSocketType());
		
		this.config.setOrCreateElement(XmlDocument.settingsSection, MysqlBackupWorker.strings[19],
				this.incremental.getMysqlInstance().getMysqlSocket());
		
		// The three directories are resolved against mysqlRoot and stored with a trailing
		// separator; collectFileEntries resolves them again with its own roots.
		this.config.setOrCreateElement(XmlDocument.settingsSection, MysqlBackupWorker.strings[21],
				resolveDataDir(this.mysqlRoot));
		
		this.config.setOrCreateElement(XmlDocument.settingsSection, MysqlBackupWorker.strings[14],
				resolveInnoDataDir(this.mysqlRoot));
		
		this.config.setOrCreateElement(XmlDocument.settingsSection, MysqlBackupWorker.strings[8],
				resolveInnoLogDir(this.mysqlRoot));
	}
	
	protected boolean isDefault(String rootPath) {
		return this.config.isRootFlagSet(rootPath);
	}
	
	/**
	 * Returns str with prefix removed, for example "dbdata/x" with prefix "db" gives "data/x", and
	 * an empty prefix returns str unchanged. A mismatched start and a prefix longer than str throw
	 * with different message endings, the second through the caught
	 * StringIndexOutOfBoundsException.
	 */
	protected static String stripPrefix(String str, String prefix) throws ServerException {
		try {
			if(!prefix.equals(str.substring(0, prefix.length()))) {
				throw new ServerException(MysqlBackupWorker.strings[35] + str + MysqlBackupWorker.strings[33] + prefix + MysqlBackupWorker.strings[36]);
			}
			return str.substring(prefix.length(), str.length());
		} catch (StringIndexOutOfBoundsException e) {
			throw new ServerException(MysqlBackupWorker.strings[35] + str + MysqlBackupWorker.strings[33] + prefix + MysqlBackupWorker.strings[34]);
		}
	}
	
	/**
	 * The fallback order is: the instance's data directory when the root flag is set and
	 * TaskWorker.flag is 0, otherwise the custom section value; then the instance value if that is
	 * empty; then the info section value if that is also empty.
	 */
	protected String resolveDataDir(String rootPath) {
		String dataDir = 
			isDefault(rootPath) && TaskWorker.flag == 0
			? incremental.getMysqlInstance().getMysqlDataDir() : config.getElementValue(XmlDocument.customSection,  MysqlBackupWorker.strings[12]);
			
		if(dataDir.isEmpty()) {
			dataDir = incremental.getMysqlInstance().getMysqlDataDir();
		}
	
		if(dataDir.isEmpty()) {
			dataDir = config.getElementValue(XmlDocument.infoSection,  MysqlBackupWorker.strings[13]);
		}
		return withTrailingSeparator(dataDir);
	}
	
	/**
	 * Uses the same three-step fallback as resolveDataDir, with the InnoDB data directory values.
	 */
	protected String resolveInnoDataDir(String rootPath) {
		
		String innoDataDir = 
			isDefault(rootPath) && TaskWorker.flag == 0
			? this.incremental.getMysqlInstance().getInnoDataDir() : this.config.getElementValue(XmlDocument.customSection,  MysqlBackupWorker.strings[14]);

		if(innoDataDir.isEmpty()) {
			innoDataDir = this.incremental.getMysqlInstance().getInnoDataDir();
		}
			
		if(innoDataDir.isEmpty()) {
			innoDataDir = this.config.getElementValue(XmlDocument.infoSection,  MysqlBackupWorker.strings[15]);
			
		}
		
		// Allow relative to data dir
		if(!innoDataDir.startsWith("")) {
			innoDataDir = trimSeparators(resolveDataDir(rootPath)) + separator + 
				trimSeparators(innoDataDir);
		}
		
		return withTrailingSeparator(innoDataDir);
	}
	

	/**
	 * Uses the same three-step fallback as resolveDataDir, with the InnoDB log directory values.
	 */
	protected String resolveInnoLogDir(String rootPath) {
		
		String innoLogDir = 
			isDefault(rootPath) && TaskWorker.flag == 0
			? this.incremental.getMysqlInstance().getInnoLogDir() : this.config.getElementValue(XmlDocument.customSection,  MysqlBackupWorker.strings[8]);
			
		if(innoLogDir.isEmpty()) {
			innoLogDir = this.incremental.getMysqlInstance().getInnoLogDir();
		}
			
		if(innoLogDir.isEmpty()) {
			innoLogDir = this.config.getElementValue(XmlDocument.infoSection,  MysqlBackupWorker.strings[9]);
			
		}
		
		// Allow relative to data dir
		if(!innoLogDir.startsWith("")) {
			innoLogDir = trimSeparators(resolveDataDir(rootPath)) + separator +
				trimSeparators(innoLogDir);
		}
		
		return withTrailingSeparator(innoLogDir);
	}
	
	/**
	 * Walks the groups and items of the config document and creates the FileEntry list
	 * that will be used during the backup. Items that are not included are removed from the document.
	 * @return Vector<FileEntry>
	 * @throws ServerException
	 */
	protected Vector collectFileEntries() throws ServerException {
		int foo = TaskWorker.flag;
		boolean includesDb = false;
		Vector entries = new Vector();
		
		// Entry paths are made relative to the partition mount point, because that is how
		// SnapshotReader resolves them.
		String mountPoint = trimSeparators(this.incremental.getMysqlInstance().getPartition().getDeviceMountPoint());
		
		String dataDir = trimSeparators(resolveDataDir(this.dataRoot));
		
		// Throws when the resolved data directory does not start with the mount point.
		String dataDirMountRel = stripPrefix(dataDir, trimSeparators(mountPoint));
		
		String addClient = this.config.getElementValue(XmlDocument.infoSection,  MysqlBackupWorker.strings[23]);
		
		Element root = this.config.getRootElement();
		
		// Iterate over the groups
		NodeList components = this.config.getElementsByTagName( MysqlBackupWorker.strings[25]);
		for (int i = 0; i < components.getLength(); i++) {
			
			// Every group starts as selected; it is cleared only when one of its items is
			// included, and only still-selected groups can be removed.
			XmlGroup table = new XmlGroup(root, components.item(i));
			
			table.setSelected(true);
			
			// Iterate over the items in this group
			NodeList groups = table.getElementsByTag( MysqlBackupWorker.strings[24]);
			for(int j = 0; j < groups.getLength(); j++) {
				XmlItem item = new XmlItem(root,table,groups.item(j));
				
				item.setSelected(true);
				
				// An included item is deselected so that removeIfNotIncluded keeps it, and its
				// group is deselected so that removeIfUnmarked keeps the group.
				if(item.isIncluded()) {
					item.setSelected(false);
					table.setSelected(false);
					// Each entry name is built under the mysqlRoot data directory, and its path
					// under the mount-relative data directory, with the group value, separator,
					// item value and suffix as file name.
					entries.add(createEntry(resolveDataDir(this.mysqlRoot), dataDirMountRel,trimSeparators(table.getValue())+ separator + trimSeparators(item.getValue()) + MysqlBackupWorker.suffixA));
					if(item.isFolder()) {
						entries.add(createEntry(resolveDataDir(this.mysqlRoot),dataDirMountRel,trimSeparators(table.getValue())+ separator + trimSeparators(item.getValue()) + MysqlBackupWorker.suffixB));
						entries.add(createEntry(resolveDataDir(this.mysqlRoot),dataDirMountRel,trimSeparators(table.getValue())+ separator + trimSeparators(item.getValue()) + MysqlBackupWorker.suffixC));
					}
					if(item.isLink()) {
						
						// The suffixD file is added only when the info section value matches
						// strings[26], but any link item still enables the table entries.
						if(addClient.compareTo(MysqlBackupWorker.strings[26]) == 0) {
							entries.add(createEntry(resolveDataDir(this.mysqlRoot),dataDirMountRel,trimSeparators(table.getValue())+ separator + trimSeparators(item.getValue()) + MysqlBackupWorker.suffixD));
						}
						includesDb = true;
					}
				}

				// A removed node shifts the live list, so the index stays
				if(item.removeIfNotIncluded()) {
					j--;
				}
				if(foo != 0) {
					break;
				}
			}
			
			// getElementsByTagName returns a live list, so removing a group moves the next one to
			// index i.
			if(table.removeIfUnmarked()) {
				i--;
			}
			if(foo != 0) {
				break;
			}
		}
		
		if(includesDb) {
			// Runs once after all groups, and only if at least one included item is a link.
			addTableEntries(entries);
			entries.add(createEntry(resolveDataDir(this.mysqlRoot),
					dataDirMountRel,
					MysqlBackupWorker.strings[22]
					));
		}
	
		return entries;
	}
	
	protected void addTableEntries(Vector entries) throws ServerException {
		int foo = TaskWorker.flag;
		
		String devicePath = this.incremental.getMysqlInstance().getPartition().getDeviceMountPoint();
		
		// Strip off the mount point:
		String innoDataDir = stripPrefix(trimSeparators(resolveInnoDataDir(this.dataRoot)), trimSeparators(devicePath));
		
		String innoLogDir = stripPrefix(trimSeparators(resolveInnoLogDir(this.dataRoot)), trimSeparators(devicePath));
		
		String innoTables = this.config.getElementValue(XmlDocument.infoSection,  MysqlBackupWorker.strings[29]);
		// The number of log files to add; a value of 0 or less adds none.
		long numLogs = this.config.getLongElementValue(XmlDocument.infoSection,  MysqlBackupWorker.strings[28]);
		
		String[] rows = innoTables.split("");
		String tableLine;
		String tableName;
		
		for (int i = 0; i < rows.length; i++) {
			// Only the first field of each row names the table file, and each table is also
			// recorded in the config under tableKey.
			tableLine = rows[i].split("")[0];
			
			entries.add(createEntry(resolveDataDir(this.mysqlRoot), innoDataDir, tableLine));
			
			this.config.setOrCreateElement(MysqlBackupWorker.tableKey,tableLine,prefix+trimSeparators(resolveDataDir(this.mysqlRoot)));
			
			if(foo != 0) {
				break;
			}
		}
		
		for(int i = 0; i < numLogs; i++) {
			// Log names are strings[30] followed by the index, for example numLogs 2 gives the
			// indexes 0 and 1.
			tableName = MysqlBackupWorker.strings[30] + i;
			entries.add(createEntry(resolveDataDir(this.mysqlRoot),innoLogDir,tableName));
			
			this.config.setOrCreateElement(MysqlBackupWorker.indexKey, tableName,prefix+trimSeparators(resolveDataDir(this.mysqlRoot)));
		
			if(foo != 0) {
				break;
			}
		}
	}
	
	/**
	 * The name argument is the base of the entry's name and the path argument is the base of its
	 * snapshot path. Both get prefix, the trimmed base, the separator and fileName, so two entries
	 * built with the same fileName differ only in their base.
	 */
	protected FileEntry createEntry(String name, String path,String fileName) {
		FileEntry newEntry = new FileEntry();
		
		newEntry.setPath(prefix + trimSeparators(path) + separator + fileName);
		newEntry.setName(prefix + trimSeparators(name) + separator + fileName);
		
		return newEntry;
	}
	
	/**
	 * Null passes through; otherwise the string is trimmed and the separator is appended only if
	 * it is not already the ending.
	 */
	protected String withTrailingSeparator(String str) {
		if(str == null) {
			return null;
		}
		String x = trimSeparators(str);
		if(!x.endsWith(separator)) {
			return x + separator;
		}
		return x;
	}
	
	protected String trimSeparators(String str) {
		// Removes every match of the pattern built from separator and strings[27], not only
		// matches at the ends.
		return str.replaceAll("" + separator + MysqlBackupWorker.strings[27], "") ;
	}
	
	/**
	 * Sets the root path handed to the snapshot reader.
	 * @param rootPath
	 */
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	/**
	 * Only a one-character string has its character XORed with 0x36; empty and longer strings are
	 * returned unchanged as arrays.
	 */
	private static char[] unscrambleChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) { // was < 2: indexed an empty array on blank input
			chars[0] ^= 0x36;
		}
		return chars;
	}

	/**
	 * XORs each character with a mask picked by its index modulo 5, so the masks repeat every five
	 * characters; the result is interned, and empty input gives an empty string.
	 */
	private static String unscrambleString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 10;
					break;
				case 1:
					mask = 125;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 38;
					break;
				default:
					mask = 54;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Wraps one DOM element together with the element passed as parent, which collectFileEntries
	 * sets to the document root.
	 */
	public class XmlNode {
		protected Element parent;
		protected Element element;
		protected boolean selected;
		
		public XmlNode(Element parent, Node child) throws ServerException {
			// Only element nodes are accepted, so text or comment nodes in a NodeList fail here
			// instead of at a later cast.
			if(child.getNodeType() != Node.ELEMENT_NODE) {
				throw new ServerException(MysqlBackupWorker.XmlNode.strings[1]);
			}
			this.parent = parent;
			this.element = (Element)child;
			this.selected = false;
		}
		
		/**
		 * Reads the first text node of the first descendant named strings[2], so that descendant
		 * must exist and contain text.
		 */
		public String getValue() {
			return 	this.element.
					getElementsByTagName( MysqlBackupWorker.XmlNode.strings[2]).
					item(0).getChildNodes().item(0).getNodeValue();
		}
		
		public boolean isAttrEmpty() {
			// DOM getAttribute returns an empty string for an absent attribute, so this is true
			// whether the attribute is missing or blank.
			return this.element.getAttribute( MysqlBackupWorker.XmlNode.strings[0]).equals("");
		}
		
		public boolean isAttrEmptySelf() {
			return this.element.getAttribute( MysqlBackupWorker.XmlNode.strings[0]).equals("");
		}
		
		public boolean isAttrEmptyOnParent() {
			return this.parent.getAttribute( MysqlBackupWorker.XmlNode.strings[0]).equals("");
		}
		
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		/**
		 * Returns false without changing anything when the element is already detached; callers
		 * use true to adjust their loop index.
		 */
		protected boolean removeFromParent() {
			Node parentNode = this.element.getParentNode();
			if(parentNode == null) {
				return false;
			}
			
			parentNode.removeChild(this.element);
			
			return true;
		}
		
		private static final String[] strings;
		
		static {
			// These three names are decoded with a five-mask cycle like unscrambleString, but with
			// different masks and without the single-character step.
			String[] encoded = { "", "", "" };
			String[] decoded = new String[encoded.length];
			for (int n = 0; n < encoded.length; n++) {
				char[] vp = encoded[n].toCharArray();
				for (int i = 0; i < vp.length; i++) {
					int mask;
					switch (i % 5) {
						case 0:
							mask = 54;
							break;
						case 1:
							mask = 37;
							break;
						case 2:
							mask = 41;
							break;
						case 3:
							mask = 24;
							break;
						default:
							mask = 11;
							break;
					}
					vp[i] = (char) (vp[i] ^ mask);
				}
				decoded[n] = new String(vp).intern();
			}
			strings = decoded;
		}
	}
	
	public class XmlGroup extends XmlNode {
		public XmlGroup(Element parent, Node child) throws ServerException {
			super(parent, child);
		}
		
		public NodeList getElementsByTag(String tagName) {
			// The result is a live list of the group's descendants, so it shrinks as items are
			// removed in collectFileEntries.
			return this.element.getElementsByTagName(XmlGroup.strings);
		}
	
		/**
		 * True when the attribute is empty on the group or on the root.
		 */
		public boolean isMarked() {
			return isAttrEmptySelf() || isAttrEmpty() || isAttrEmptyOnParent();
		}
	
		/**
		 * Removes a group only while it is still selected, meaning none of its items was included,
		 * and only if it is not marked.
		 */
		public boolean removeIfUnmarked() {
			if(selected && !isMarked()) {
				return removeFromParent();
			}
			return false;
		}
		
		private static final String strings;
		
		static {
			char[] vp = "".toCharArray();
			for (int i = 0; i < vp.length; i++) {
				int mask;
				switch (i % 5) {
					case 0:
						mask = 53;
						break;
					case 1:
						mask = 97;
						break;
					case 2:
						mask = 85;
						break;
					case 3:
						mask = 104;
						break;
					default:
						mask = 100;
						break;
				}
				vp[i] = (char) (vp[i] ^ mask);
			}
			strings = new String(vp).intern();
		}
	}
	
	public class XmlItem extends XmlNode {
		/**
		 * Kept so that isIncluded can check the group's attribute as well as the item's and the
		 * root's.
		 */
		XmlGroup parentGroup;
		public XmlItem(Element parent, XmlGroup group, Node child) throws ServerException {
			super(parent, child);
			this.parentGroup = group;
		}
		
		/**
		 * Reads the text of the first descendant named strings[2], which isFolder and isLink
		 * compare against.
		 */
		public String getTypeName() {
			return this.element.getElementsByTagName( MysqlBackupWorker.XmlItem.strings[2]).item(0).getChildNodes().item(0).getNodeValue();
		}
		
		public boolean isFolder() {
			return getTypeName().equals( MysqlBackupWorker.XmlItem.strings[0]);
		}
		
		public boolean isLink() {
			return getTypeName().equals( MysqlBackupWorker.XmlItem.strings[1]);
		}
		
		public boolean isIncluded() {
			// True when the attribute is empty on the root, on the group or on the item itself.
			return isAttrEmptyOnParent() || this.parentGroup.isAttrEmpty() || isAttrEmpty();
		}
		
		public boolean removeIfNotIncluded() {
			// Included items were deselected in collectFileEntries, so only selected items that
			// fail isIncluded are removed here.
			if(selected && !isIncluded()) {
				return removeFromParent();
			}
			return false;
		}
		private static final String[] strings;
		
		static {
			String[] encoded = { "", "", "" };
			String[] decoded = new String[encoded.length];
			for (int n = 0; n < encoded.length; n++) {
				char[] vp = encoded[n].toCharArray();
				for (int i = 0; i < vp.length; i++) {
					int mask;
					switch (i % 5) {
						case 0:
							mask = 88;
							break;
						case 1:
							mask = 105;
							break;
						case 2:
							mask = 78;
							break;
						case 3:
							mask = 120;
							break;
						default:
							mask = 38;
							break;
					}
					vp[i] = (char) (vp[i] ^ mask);
				}
				decoded[n] = new String(vp).intern();
			}
			strings = decoded;
		}
	}

	/**
	 * Holds the stored name and the snapshot lookup path of one file; doWork resolves the path and
	 * gives the name to the FileSpec.
	 */
	public class FileEntry {
		private String name;
		private String path;
		
		public FileEntry() { }
		
		public FileEntry(String name, String path) {
			this.name = name;
			this.path = path;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getPath() {
			return this.path;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
	}
}
