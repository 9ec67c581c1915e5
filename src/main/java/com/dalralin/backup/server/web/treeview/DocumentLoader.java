/*
 * Produces DOM documents for the MySQL restore tree, either from a file path or from the schema
 * record stored inside a MySQL backup. loadPage walks the object model through peer clients in a
 * fixed order: instance first, then set, then the MySQL backup keyed by both. It then opens a
 * SnapshotReader on that backup's partition incremental, copies the record named by
 * MysqlBackupWorker.xmlName into memory and hands the bytes to the shared parse helper. Every
 * failure leaves as a ServerException, and the reader is closed on all paths. toXmlString turns a
 * document back into text.
 */
package com.dalralin.backup.server.web.treeview;

import com.dalralin.backup.server.fs.SnapshotReader;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.worker.MysqlBackupWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Loads the schema document of a MySQL backup, which the restore tree shows and the restore task marks. */
public class DocumentLoader {
	private final Host host;

	/**
	 * The host takes part in both the set lookup and the MySQL backup lookup of loadPage.
	 */
	public DocumentLoader(User user, Host host) {
		this.host = host;
	}

	/** Parses the XML document in a file. */
	public Document load(String path) throws ServerException {
		// File.toURI makes a relative path absolute against the working directory and gives the
		// file: URI form that DocumentBuilder.parse(String) expects.
		return parse(new File(path).toURI().toString(), null);
	}

	/** The schema document stored with the MySQL backup of an instance in a set, read from its partition backup. */
	public Document loadPage(String instanceId, long setId, long incrementalId) throws ServerException {
		// Declared outside the try so the finally block can close it; if a lookup fails first it
		// stays null and nothing is closed.
		SnapshotReader reader = null;
		try {
			MYSQLInstance instance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(new UUID(instanceId));
			Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host);
			UUID i = instance.getMysqlInstanceID();
			// The MySQL backup is keyed by the two halves of the instance UUID, the two halves of
			// the host UUID, the partition's device path, the incremental ID and the set ID, so
			// the instance must be loaded before this call.
			MYSQLIncremental backup = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetByPK(i.getMostSignificantBits(),
					i.getLeastSignificantBits(), host.getHostID().getMostSignificantBits(), host.getHostID().getLeastSignificantBits(),
					instance.getPartition().getDevicePath(), incrementalId, setId);
			reader = new SnapshotReader(host, set, instance.getPartition(), backup.getIncremental());
			reader.open();
			SnapshotReader.NodeRecord record = reader.lookupRecord(MysqlBackupWorker.xmlName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 8 KB chunks and stops at the first read that returns 0 or less; the whole
			// document is held in memory before parsing.
			byte[] b = new byte[8192];
			for (int n; (n = record.getFileInfo().read(b, 0, b.length)) > 0;) {
				out.write(b, 0, n);
			}
			// A null URI makes parse take its stream branch.
			return parse(null, new ByteArrayInputStream(out.toByteArray()));
		} catch (OMException | OMNotFoundException e) {
			throw new ServerException("cannot load the MySQL backup " + incrementalId + " of set " + setId, e);
		} catch (java.io.IOException e) {
			throw new ServerException("cannot read the MySQL backup " + incrementalId + " of set " + setId, e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	private static Document parse(String uri, InputStream in) throws ServerException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Only one source is used: the stream when one is given, otherwise the URI.
			Document doc = in == null ? f.newDocumentBuilder().parse(uri) : f.newDocumentBuilder().parse(in);
			// Merging adjacent text nodes under the root means callers see one text node per run
			// of text.
			doc.getDocumentElement().normalize();
			return doc;
		} catch (Exception e) {
			throw new ServerException("cannot parse the schema document", e);
		}
	}

	public static String toXmlString(Document doc) throws TransformerException {
		StringWriter w = new StringWriter();
		// A transformer made without a stylesheet copies the tree unchanged into the writer, using
		// the factory's default output properties.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}
}
