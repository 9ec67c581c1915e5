/*
 * Checks the paging done by Peer._doMultipleSelect against an embedded database that is created
 * again for each test in a JUnit temporary folder. The setup fills table T with the values 0 to 6.
 * page() runs an ordered select through PEER and joins the remote ports it maps, then a slash,
 * then the total count, as in "012/7". The second test expects both the host peer client's lookup
 * and Host.save to end in OMException.
 */
package com.dalralin.backup.server.om;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeerPagingTest {
	/** Reads column N of the test table into a host's remote port. */
	private static final Peer PEER = new HostPeer() {
		@Override
		protected BaseObject newObject() {
			return new Host((UUID) null);
		}

		@Override
		protected void rs2Obj(BaseObject obj, ResultSet rs) throws SQLException {
			((Host) obj).setRemotePort(rs.getInt(1));
		}
	};

	@TempDir
	Path dir;

	@BeforeEach
	void database() throws Exception {
		// The property is set before any connection is taken, so each test's database is created
		// under its own temporary folder.
		System.setProperty(DataEngine.DATA_DIR_PROPERTY, dir.toString());
		try (Connection c = DataEngine.getEmbeddedConnection()) {
			// Embedded connections are expected to start with auto-commit off, which is why the
			// inserts below need the explicit commit.
			assertFalse(c.getAutoCommit());
			c.createStatement().execute("CREATE TABLE T(N INT)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO T VALUES (?)");
			for (int i = 0; i < 7; i++) {
				ps.setInt(1, i);
				ps.executeUpdate();
			}
			// Commits so the seven rows outlive this connection and are seen by the separate
			// connections page() opens.
			c.commit();
		}
	}

	private static String page(int offset, int limit) throws Exception {
		try (Connection c = DataEngine.getEmbeddedConnection()) {
			// The query text has no limit of its own, so the offset and limit handed to
			// _doMultipleSelect do the paging and the total must count the whole query.
			Records r = Peer._doMultipleSelect(PEER, Peer.prepareSelectStatement(c, "SELECT N FROM T ORDER BY N"), offset, limit);
			StringBuilder s = new StringBuilder();
			for (Object o : r) {
				s.append(((Host) o).getRemotePort());
			}
			// With offset 5 and limit 3 over rows 0..6, only 5 and 6 remain, giving "56/7": the
			// total stays 7 however short the page is.
			return s.append('/').append(r.getTotalRecordsAvailable()).toString();
		}
	}

	@Test
	void pagesRowsAndCountsTheWholeQuery() throws Exception {
		assertEquals("012/7", page(0, 3));
		assertEquals("56/7", page(5, 3));
		// An offset equal to the row count leaves nothing to return, and that is expected to throw
		// OMNotFoundException rather than give an empty Records.
		assertThrows(OMNotFoundException.class, () -> page(7, 3));
	}

	@Test
	void blankPeerSqlEndsInOMException() {
		assertThrows(OMException.class, () -> PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(new UUID(1, 2)));
		assertThrows(OMException.class, () -> new Host(new Volume(null, "v"), "h", 0, new Quota()).save());
	}
}
