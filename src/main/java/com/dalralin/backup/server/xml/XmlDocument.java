/*
 * Wraps a DOM Document that stores settings as elements identified by an id attribute. It supports
 * upsert and lookup by tag and id, numeric reads, serialization to bytes, and a case-insensitive
 * check of a root attribute. Lookups scan the elements with the given tag in document order and
 * act on the first whose id matches, so later duplicates are ignored. The attribute name, charset
 * name and messages come from the static string table.
 */
package com.dalralin.backup.server.xml;

import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.backup.server.web.treeview.DocumentLoader;
import com.dalralin.util.ServerException;

import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocument
{
  /**
   * These public mutable statics are set in the static initializer. Any reassignment by a caller
   * is seen by every user of the class.
   */
  public static String keyName;
  public static String labelName;
  public static String valueName;
  // section tags its callers name; like the tags above, their text is blank
  public static String ROOT = "", settingsSection = "", customSection = "", infoSection = "";
  protected Document document;
  private static final String[] stringTable;
  public static boolean guardFlag;

  public XmlDocument(Document document)
  {
    this.document = document;
  }

  public Document getDocument()
  {
    return this.document;
  }

  /**
   * Updates the text of the first element with this tag and id. When none matches, it creates one
   * with that id and text and appends it as the last child of the root element, not next to
   * existing elements of the same tag.
   */
  public void setOrCreateElement(String tag, String id, String pathtext)
  {
    boolean bool = guardFlag;
    NodeList nodeList = this.document.getElementsByTagName(tag);
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node elementNode = nodeList.item(i);
      // Node type 1 is Node.ELEMENT_NODE, and the check guards the cast to Element.
      if (elementNode.getNodeType() == 1) {
        Element e = (Element)elementNode;
        if (id.equals(e.getAttribute(stringTable[0]))) {
          e.setTextContent(pathtext);
          return;
        }
      }
      if (!bool) continue;
      int counter = ScreenState.flowCounter;
      ScreenState.flowCounter = counter + 1;
      break;
    }

    Element rootElement = this.document.getDocumentElement();
    Element e = this.document.createElement(tag);
    e.setAttribute(stringTable[0], id);
    e.setTextContent(pathtext);
    rootElement.appendChild(e);
  }

  /**
   * Returns the text of the first matching element, or an empty string when none matches. Callers
   * cannot tell a missing element from one with empty text.
   */
  public String getElementValue(String tag, String id)
  {
    boolean bool = guardFlag;
    String result = null;
    NodeList nodeList = this.document.getElementsByTagName(tag);
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node elementNode = nodeList.item(i);
      if (elementNode.getNodeType() == 1) {
        Element e = (Element)elementNode;
        if (!id.equals(e.getAttribute(stringTable[0])))
          continue;
        result = e.getTextContent();
        break;
      }
    }
    if (result == null) result = "";
    if (ScreenState.flowCounter != 0) guardFlag = !bool;
    return result;
  }

  /**
   * A missing or empty value reads as 0. For example, text 42 gives 42L, while 4x2 or " 42" raises
   * a ServerException that quotes the text and keeps the NumberFormatException as the cause.
   */
  public long getLongElementValue(String tag, String id) throws ServerException
  {
    long result = 0L;
    String s = getElementValue(tag, id);
    if (!s.isEmpty()) {
      try {
        result = Long.parseLong(s);
      } catch (NumberFormatException e) {
        throw new ServerException(stringTable[4] + s + stringTable[3], e);
      }
    }
    return result;
  }

  /**
   * Serializes through DocumentLoader.toXmlString, then encodes with the charset named in the
   * string table. An unknown charset name raises UnsupportedEncodingException.
   */
  public byte[] toBytes() throws UnsupportedEncodingException, TransformerException
  {
    String xmlString = DocumentLoader.toXmlString(this.document);
    return xmlString.getBytes(stringTable[2]);
  }

  public Element getRootElement() {
    return this.document.getDocumentElement();
  }

  public NodeList getElementsByTagName(String tag) {
    return this.document.getElementsByTagName(tag);
  }

  /**
   * DOM getAttribute returns an empty string for an absent attribute, so a missing flag is treated
   * like any other value that does not match.
   */
  public boolean isRootFlagSet(String flag) {
    String value = this.document.getDocumentElement().getAttribute(flag);
    return value.equalsIgnoreCase(stringTable[1]);
  }

  /**
   * A one-character string first has its character XORed with 0x61, so it ends up XORed with both
   * 0x61 and 107. Longer strings pass through unchanged. toCharArray returns a fresh array that
   * toXorString may overwrite.
   */
  private static char[] toXorChars(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x61;
    }
    return chars;
  }

  /**
   * XORs the array in place with keys that cycle by i % 5, then interns the resulting string.
   */
  private static String toXorString(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 107; break;
      case 1:
        key = 49; break;
      case 2:
        key = 29; break;
      case 3:
        key = 7; break;
      default:
        key = 97; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  // decodes the class's string constants
  static
  {
    String[] temp = new String[5];
    temp[0] = toXorString(toXorChars(""));
    temp[1] = toXorString(toXorChars(""));
    temp[2] = toXorString(toXorChars(""));
    temp[3] = toXorString(toXorChars(""));
    temp[4] = toXorString(toXorChars(""));
    stringTable = temp;
    keyName = toXorString(toXorChars(""));
    labelName = toXorString(toXorChars(""));
    valueName = toXorString(toXorChars(""));
  }
}
