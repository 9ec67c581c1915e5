/*
 * Builds the tree structures shown in the web tree view of one host's MySQL backups: a root host
 * node with instance children, set nodes under an instance, incremental nodes under a set, and
 * nodes from a schema XML document. Each node id is a NodeKey string, and each build method parses
 * the key of the node being expanded to find which instance, set or XML position to load next.
 * Records come from peer clients obtained through PeerClientFactory; OMNotFoundException is
 * treated as no records, while OMException becomes a WebException. The inherited treeFlag and the
 * static ScreenState.flagCount are shared across calls: when treeFlag is set, loops stop after
 * their first record and expandable nodes also get the leaf attribute.
 */
package com.dalralin.backup.server.web.treeview;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.backup.server.web.treeview.NodeKey;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;
import com.dalralin.util.web.util.xml.TreeItemContainer;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the user and host passed to the base constructor; the instance, set and incremental
 * queries are all scoped to that host.
 */
public class ServerTreeBuilder extends ScreenTreeBase {
    /**
     * Filled once by the static initializer and then only read; every label prefix, user-data
     * name, XML tag name and date pattern used below is an entry of this 18-slot table.
     */
    private static final String[] decodedStrings;

    private Logger logger = Logger.getLogger(ServerTreeBuilder.class.getName());

    public ServerTreeBuilder(User user, Host host) {
        super(user, host);
    }

    /**
     * The first key slot takes table entry 9 and the four numeric slots are -1, the value these
     * keys use for a position that does not apply at a level.
     */
    public static String rootNodeId() {
        NodeKey nk = new NodeKey();
        nk.set(decodedStrings[9], -1L, -1L, -1L, -1L);
        return nk.toKey();
    }

    /**
     * Same form as rootNodeId but with the set id in the second slot.
     */
    public static String setNodeId(Set set) {
        NodeKey nk = new NodeKey();
        nk.set(decodedStrings[9], set.getSetID(), -1L, -1L, -1L);
        return nk.toKey();
    }

    /**
     * A failed instance lookup aborts the build, but a not-found result still yields a tree
     * holding only the root, marked as a leaf.
     */
    public Tree buildRootTree(boolean addUserData) throws WebException {
        Records instances = null;
        boolean z = treeFlag;
        boolean instancesExist = false;
        TreeItem rootNode = null;
        try {
            // Asks for every instance of the host, with offset 0 and Integer.MAX_VALUE as the
            // limit.
            instances = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
            instancesExist = true;
        } catch (OMException exception) {
            String exMessage = exception.getMessage();
            // A null message is replaced with an empty one so the concatenation does not append
            // the text "null".
            if (exMessage == null) {
                exMessage = "";
            }
            throw new WebException(String.valueOf(decodedStrings[8]) + exMessage, exception);
        } catch (OMNotFoundException e) {
        }
        Tree tree = new Tree("");
        rootNode = new TreeItem(rootNodeId(), this.host.getHostName());
        // With instances present the root is expandable; when treeFlag was set at entry it is also
        // given the leaf attribute.
        if (instancesExist) {
            rootNode.addAttribute(attrExpandable);
            if (z) {
                rootNode.addAttribute(attrLeaf);
            }
        } else {
            rootNode.addAttribute(attrLeaf);
        }
        rootNode.setImageAttribute(imgRoot);
        rootNode.addAttribute(attrSelectable);
        if (instancesExist) {
            // z is the copy of treeFlag taken on entry, so a flip made during the loop does not
            // change whether this loop stops early.
            for (int i = 0; i < instances.getTotalRecordsAvailable(); i++) {
                MYSQLInstance element = (MYSQLInstance) instances.get(i);
                addInstanceItem(rootNode, element, addUserData);
                if (z) {
                    break;
                }
            }
        }
        tree.addChild(rootNode);
        return tree;
    }

    /**
     * Expands an instance node: the key names the instance, and every set of the host becomes a
     * child carrying that instance in its own key.
     */
    public Tree buildSetTree(String key) throws WebException {
        Records sets = null;
        MYSQLInstance instance = null;
        boolean z = treeFlag;
        Tree tree = new Tree(key);
        boolean setsExist = false;
        NodeKey nk = parseNodeKey(key);
        try {
            // Unlike the set query below, a missing instance is an error here, because each set
            // node needs the instance to count its incrementals and build its key.
            instance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(new UUID(nk.getInstanceId()));
        } catch (OMException e) {
            throw new WebException(decodedStrings[6], e);
        } catch (OMNotFoundException e2) {
            throw new WebException(decodedStrings[5], e2);
        }
        try {
            // Sets are fetched for the whole host, not filtered by instance.
            sets = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(this.host, 0, Integer.MAX_VALUE);
            setsExist = true;
        } catch (OMException exception) {
            throw new WebException(decodedStrings[4], exception);
        } catch (OMNotFoundException e3) {
        }
        if (setsExist) {
            for (int j = 0; j < sets.getTotalRecordsAvailable(); j++) {
                Set set = (Set) sets.elementAt(j);
                // Skips an encrypted set only for a CP user; every other user sees every set, and
                // a user who is not a CP user sees encrypted sets too.
                if (!this.user.isCPUser() || !set.isUsingEncryption()) {
                    addSetItem(tree, set, instance, true);
                }
                // Uses the treeFlag value from entry; addSetItem may flip the field, which only
                // affects later calls.
                if (z) {
                    break;
                }
            }
        }
        return tree;
    }

    /**
     * Expands a set node into its incrementals, filtered by the instance, the host and the set id
     * all taken from the parsed key.
     */
    public Tree buildIncrementalTree(String key) throws WebException {
        boolean z = treeFlag;
        Tree tree = new Tree(key);
        boolean incrementalExist = false;
        Records incrementals = null;
        NodeKey nk = parseNodeKey(key);
        // The instance id in the key is a string; it is turned into a UUID so it can be passed as
        // two longs.
        UUID uuid = new UUID(nk.getInstanceId());
        try {
            // Each UUID is passed as its most and least significant 64 bits, followed by the set
            // id and the 0 to Integer.MAX_VALUE range.
            incrementals = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetAllByInstanceHostSet(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits(), this.host.getHostID().getMostSignificantBits(), this.host.getHostID().getLeastSignificantBits(), nk.getSetId(), 0, Integer.MAX_VALUE);
            incrementalExist = true;
        } catch (OMException e) {
            throw new WebException(decodedStrings[7], e);
        } catch (OMNotFoundException e2) {
        }
        if (incrementalExist) {
            int i = 0;
            while (true) {
                if (i < incrementals.getTotalRecordsAvailable()) {
                    MYSQLIncremental element = (MYSQLIncremental) incrementals.elementAt(i);
                    // The instance passed on comes from the incremental record, not from the key.
                    addIncrementalItem(tree, nk.getSetId(), element.getMysqlInstance(), element, true);
                    if (z) {
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
        }
        return tree;
    }

    /**
     * Returns null, not an empty tree, when there is no document. With xmlIndex -1 in the key it
     * lists the elements named by entry 2; otherwise it lists the elements named by entry 1 inside
     * the element at that index.
     */
    public Tree buildXmlTree(Document schemaXML, String key, int flagged) throws WebException {
        boolean z = treeFlag;
        NodeKey nk = parseNodeKey(key);
        boolean expandable = false;
        NodeList nodes = null;
        boolean leaf = false;
        Tree tree = new Tree(key);
        if (schemaXML == null) {
            return null;
        }
        // Merges adjacent text nodes, so the first child of a name element holds its whole text
        // when the label is read below.
        schemaXML.getDocumentElement().normalize();
        // Example: a top-level key has xmlIndex -1, so every entry-2 element becomes a child with
        // xmlIndex i and schemaIndex -1. Expanding child 2 then takes the else branch, picks item
        // 2 and lists its inner elements with xmlIndex 2 and schemaIndex 0, 1 and so on.
        if (nk.getXmlIndex() == -1L) {
            nodes = schemaXML.getElementsByTagName(decodedStrings[2]);
            if (nodes.getLength() > 0) {
                leaf = true;
            }
            expandable = true;
        } else {
            // The index is used as a position in the same getElementsByTagName list the top level
            // enumerated, so both lists must stay in document order for the key to point at the
            // same element.
            Node schemaNode = schemaXML.getElementsByTagName(decodedStrings[2]).item((int) nk.getXmlIndex());
            // Node type 1 is ELEMENT_NODE, the only type that can be cast to Element.
            if (schemaNode.getNodeType() == 1) {
                nodes = ((Element) schemaNode).getElementsByTagName(decodedStrings[1]);
            }
        }
        int i = 0;
        while (i < nodes.getLength()) {
            Node schemaNode2 = nodes.item(i);
            if (schemaNode2.getNodeType() == 1) {
                // The label is the text of the first entry-0 element under this node, escaped for
                // XML here and escaped again for HTML in addXmlItem.
                String schemaName = StringEscapeUtils.escapeXml(((Element) schemaNode2).getElementsByTagName(decodedStrings[0]).item(0).getChildNodes().item(0).getNodeValue());
                // Top-level children keep schemaIndex -1 and get folder-closed images; nested
                // children get their list position as schemaIndex. The leaf flag is true only at
                // the top level and only when at least one element exists.
                if (expandable) {
                    addXmlItem(nk, tree, Long.valueOf((long) i), Long.valueOf(-1L), schemaName, leaf, flagged);
                    if (z) {
                        addXmlItem(nk, tree, Long.valueOf(nk.getXmlIndex()), Long.valueOf((long) i), schemaName, leaf, flagged);
                    }
                } else {
                    addXmlItem(nk, tree, Long.valueOf(nk.getXmlIndex()), Long.valueOf((long) i), schemaName, leaf, flagged);
                }
            }
            i++;
            if (z) {
                break;
            }
        }
        return tree;
    }

    /**
     * The leaf argument marks the item expandable, and its absence marks it a leaf.
     */
    protected void addXmlItem(NodeKey key, TreeItemContainer root, Long xmlIndex, Long schemaIndex, String label, boolean leaf, int flagged) {
        boolean z = treeFlag;
        // Copies set id, instance id and parent id from the parent key and puts in the new XML and
        // schema positions, so a child key locates its element without the parent's key.
        String setId = buildNodeId(Long.valueOf(key.getSetId()), key.getInstanceId(), Long.valueOf(key.getParentId()), xmlIndex, schemaIndex);
        TreeItem item = new TreeItem(setId, StringEscapeUtils.escapeHtml(label));
        // A schemaIndex of -1 marks a top-level entry, which gets the closed-folder image.
        if (schemaIndex.longValue() == -1L) {
            item.setImageAttribute(imgFolderClosed);
            if (z) {
                item.setImageAttribute(imgFolderOpen);
            }
        } else {
            item.setImageAttribute(imgFolderOpen);
        }
        if (leaf) {
            item.addAttribute(attrExpandable);
            if (z) {
                item.addAttribute(attrLeaf);
            }
        } else {
            item.addAttribute(attrLeaf);
        }
        // Only the value 1 adds the flagged attribute; every other value leaves the item
        // unflagged.
        if (flagged == 1) {
            item.addAttribute(attrFlagged);
        }
        root.addChild(item);
    }

    /**
     * A set node is expandable only when the set has at least one incremental for this instance
     * and host, counted across the whole 0 to Integer.MAX_VALUE range.
     */
    protected void addSetItem(TreeItemContainer root, Set set, MYSQLInstance instance, boolean addUserData) throws WebException {
        boolean z = treeFlag;
        boolean expandable = false;
        NodeKey nk = new NodeKey();
        try {
            if (PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetCountByInstanceHostSet(instance, this.host, set, 0, Integer.MAX_VALUE) > 0) {
                expandable = true;
            }
        } catch (OMException e) {
            throw new WebException(decodedStrings[7], e);
        }
        // Key order is instance id, set id, then three -1 slots; buildIncrementalTree reads the
        // instance and set id back from it.
        nk.set(instance.getMysqlInstanceID().toString(), set.getSetID(), -1L, -1L, -1L);
        // The label is table entry 11 followed by the numeric set id.
        TreeItem item = new TreeItem(nk.toKey(), String.valueOf(decodedStrings[11]) + set.getSetID());
        if (expandable) {
            item.addAttribute(attrExpandable);
            item.addUserData(decodedStrings[3], "");
            if (z) {
                item.addAttribute(attrLeaf);
                item.addUserData(decodedStrings[3], "");
            }
        } else {
            item.addAttribute(attrLeaf);
            item.addUserData(decodedStrings[3], "");
        }
        item.setImageAttribute(imgSet);
        item.addAttribute(attrSelectable);
        // Stores the set id as user data under the name in entry 10, next to the empty entry-3
        // value every set item receives.
        item.addUserData(decodedStrings[10], set.getSetID());
        root.addChild(item);
        // When the shared counter is nonzero, each set item toggles treeFlag for the calls that
        // follow.
        if (ScreenState.flagCount != 0) {
            treeFlag = !z;
        }
    }

    /**
     * Unlike set and incremental items, the instance label is the HTML-escaped instance
     * description.
     */
    protected void addInstanceItem(TreeItemContainer container, MYSQLInstance instance, boolean addUserData) throws WebException {
        NodeKey nk = new NodeKey();
        boolean expandable = false;
        try {
            // The returned records are not kept; the call only decides expandability, and a
            // not-found result leaves the instance as a leaf.
            PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(this.host, 0, Integer.MAX_VALUE);
            expandable = true;
        } catch (OMException exception) {
            throw new WebException(decodedStrings[4], exception);
        } catch (OMNotFoundException e) {
        }
        // Only the instance slot is filled, so buildSetTree reads the instance id from this key.
        nk.set(instance.getMysqlInstanceID().toString(), -1L, -1L, -1L, -1L);
        TreeItem item = new TreeItem(nk.toKey(), StringEscapeUtils.escapeHtml(instance.getDescription()));
        if (expandable) {
            item.addUserData(decodedStrings[3], "");
            item.addAttribute(attrExpandable);
            // Reads treeFlag directly rather than a copy taken at entry.
            if (treeFlag) {
                item.addAttribute(attrLeaf);
                item.addUserData(decodedStrings[3], "");
            }
        } else {
            item.addAttribute(attrLeaf);
            item.addUserData(decodedStrings[3], "");
        }
        item.setImageAttribute(imgInstance);
        item.addAttribute(attrSelectable);
        container.addChild(item);
    }

    /**
     * Incremental items are always expandable and carry five user-data entries, with the
     * incremental id under entry 15.
     */
    protected void addIncrementalItem(TreeItemContainer root, long setId, MYSQLInstance instance, MYSQLIncremental incremental, boolean addUserData) throws WebException {
        boolean z = treeFlag;
        NodeKey nk = new NodeKey();
        // The pattern comes from entry 13 and is rendered in the JVM's default time zone and
        // locale.
        FastDateFormat dateFormatter = FastDateFormat.getInstance(decodedStrings[13], TimeZone.getDefault(), Locale.getDefault());
        // The third slot holds the incremental id, so the key identifies instance, set and
        // incremental together.
        nk.set(instance.getMysqlInstanceID().toString(), setId, incremental.getIncremental().getIncrementalID(), -1L, -1L);
        StringBuffer buffer = new StringBuffer();
        buffer.append("");
        buffer.append(incremental.getIncremental().getIncrementalID());
        buffer.append(decodedStrings[12]);
        // Example: an incremental with id 42 gets a label of 42, then the entry-12 separator, then
        // its creation time in the entry-13 pattern.
        buffer.append(dateFormatter.format(incremental.getIncremental().getTimeIncrementalCreated()));
        TreeItem item = new TreeItem(nk.toKey(), buffer.toString());
        item.addAttribute(attrExpandable);
        item.setImageAttribute(imgIncremental);
        item.addUserData(decodedStrings[15], incremental.getIncremental().getIncrementalID());
        item.addUserData(decodedStrings[17], "");
        item.addUserData(decodedStrings[3], "");
        item.addUserData(decodedStrings[14], "");
        item.addUserData(decodedStrings[16], "");
        root.addChild(item);
        // Each incremental added while treeFlag was set at entry raises the shared counter that
        // addSetItem checks.
        if (z) {
            ScreenState.flagCount++;
        }
    }

    // Decodes the obfuscated string table by XOR with a repeating five-value key.
    static {
        // table is assigned to decodedStrings only after all 18 slots are filled, so readers never
        // see a partly built array.
        String[] table = new String[18];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
        // Each pass of this outer loop turns one encoded string into one table entry; step selects
        // which switch case stores it and where the next one goes.
        decode: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int checkEnd;
            // A one-character string goes straight to decoding; any other length first checks
            // whether all characters are done, so an empty string is stored unchanged.
            if (length == 1) {
                checkEnd = 0;
            } else {
                checkEnd = 1;
            }
            while (true) {
                if (checkEnd == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // The key repeats every five characters; for example position 7 gives 7 %
                        // 5 = 2 and is XORed with 33.
                        switch (pos % 5) {
                            case 0:
                                key = 29;
                                break;
                            case 1:
                                key = 100;
                                break;
                            case 2:
                                key = 33;
                                break;
                            case 3:
                                key = 75;
                                break;
                            default:
                                key = 38;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        // Any non-empty string leaves after one character, so characters are
                        // transformed one per pass and pos counts those already done.
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    checkEnd = 1;
                    continue;
                }
                // Once pos reaches the length, every character has been transformed in place.
                if (end <= pos) {
                    // Interning makes each entry share the JVM's canonical instance of its text.
                    String decoded = new String(buffer).intern();
                    // Starting from step -1 the default case fills slot 0, then case k fills slot
                    // k + 1, so the entries are stored in order from 0 to 17.
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = table;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = table;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = table;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = table;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = table;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            target = table;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            target[index] = decoded;
                            target = table;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            target[index] = decoded;
                            target = table;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue decode;
                        case 9:
                            target[index] = decoded;
                            target = table;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue decode;
                        case 10:
                            target[index] = decoded;
                            target = table;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue decode;
                        case 11:
                            target[index] = decoded;
                            target = table;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue decode;
                        case 12:
                            target[index] = decoded;
                            target = table;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue decode;
                        case 13:
                            target[index] = decoded;
                            target = table;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue decode;
                        case 14:
                            target[index] = decoded;
                            target = table;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue decode;
                        case 15:
                            target[index] = decoded;
                            target = table;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue decode;
                        case 16:
                            target[index] = decoded;
                            // Case 16 fills the last slot, 17, then publishes the table and ends
                            // the loop.
                            decodedStrings = table;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                checkEnd = 0;
            }
        }
    }
}
