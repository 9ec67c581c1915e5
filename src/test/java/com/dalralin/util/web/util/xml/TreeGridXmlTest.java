/*
 * Builds Tree and Grid objects and turns them into XML with toXml, then parses the result with the
 * JDK's DOM parser. A bad escape therefore fails in parse() before any assertion runs. The checks
 * read back attributes, nested items, user data and cells by element name.
 */
package com.dalralin.util.web.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The file browser's tree and grid as the browser reads them: well-formed XML, texts escaped. */
class TreeGridXmlTest {
	static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
	}

	@Test
	void treeNestsItemsWithAttributesAndUserData() throws Exception {
		Tree tree = new Tree("k");
		// The text holds <, & and double quotes, all of which must be escaped inside an attribute
		// for the parser to return it unchanged.
		TreeItem host = new TreeItem("1,2", "a<b & \"c\"");
		// addAttribute takes a name and its value as a two-element array.
		host.addAttribute(new String[] { "child", "1" });
		host.setImageAttribute("host.gif");
		host.addUserData("set", 7L);
		host.addChild(new TreeItem("3", "child"));
		tree.addChild(host);

		Element root = parse(tree.toXml());
		assertEquals("k", root.getAttribute("id"));
		Element item = (Element) root.getElementsByTagName("item").item(0);
		assertEquals("a<b & \"c\"", item.getAttribute("text"));
		assertEquals("1", item.getAttribute("child"));
		// The image set here is expected in the im0 attribute.
		assertEquals("host.gif", item.getAttribute("im0"));
		Element data = (Element) item.getElementsByTagName("userdata").item(0);
		assertEquals("set", data.getAttribute("name"));
		assertEquals("7", data.getTextContent());
		// The child is found by searching inside the host item, so addChild nests it rather than
		// placing it alongside.
		assertEquals("3", ((Element) item.getElementsByTagName("item").item(0)).getAttribute("id"));
	}

	@Test
	void gridHasOneRowPerEntryWithCellsInOrder() throws Exception {
		Grid grid = new Grid();
		GridRow row = new GridRow("r1");
		row.addUserData("path", "/x");
		// "<dir>" must come back as text, so cell content is escaped as well as attributes.
		row.addCell("<dir>");
		// The int cell is written as its decimal text.
		row.addCell(42);
		grid.addRow(row);
		// A row with no cells still counts, giving two rows.
		grid.addRow(new GridRow("r2"));

		Element rows = parse(grid.toXml());
		assertEquals(2, rows.getElementsByTagName("row").getLength());
		Element r = (Element) rows.getElementsByTagName("row").item(0);
		assertEquals("r1", r.getAttribute("id"));
		assertEquals("<dir>", r.getElementsByTagName("cell").item(0).getTextContent());
		assertEquals("42", r.getElementsByTagName("cell").item(1).getTextContent());
		assertEquals("/x", r.getElementsByTagName("userdata").item(0).getTextContent());
	}
}
