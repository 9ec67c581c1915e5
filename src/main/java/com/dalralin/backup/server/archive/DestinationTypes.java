/*
 * Maps stored integer indexes back to DestinationType and FileArchiveType constants, and builds
 * the select boxes a web form uses to choose them. Each option carries the constant's ordinal as
 * its value and its description as its label. Lookup indexes values() by that same number, so
 * stored indexes stay valid only while the enum order stays fixed.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

public class DestinationTypes
{
  public static final String destinationSelectTitle;
  public static final String fileArchiveSelectTitle;
  private static final String[] stringTable;

  /**
   * The index is the enum ordinal. A negative or too-large index becomes a ServerException, while
   * a null idx fails in intValue with an uncaught NullPointerException.
   */
  public static DestinationType destinationTypeOf(Integer idx)
    throws ServerException
  {
    try
    {
      return DestinationType.values()[idx.intValue()];
    } catch (ArrayIndexOutOfBoundsException e1) {
      throw new ServerException(stringTable[1]);
    }
  }

  public static FileArchiveType fileArchiveTypeOf(Integer idx) throws ServerException {
    try {
      return FileArchiveType.values()[idx.intValue()];
    } catch (ArrayIndexOutOfBoundsException e1) {
      throw new ServerException(stringTable[0]);
    }
  }
  public static SelectBox fileArchiveSelectBox() {
    int guard = DestinationType.guardCounter;
    SelectBox retval = new SelectBox(fileArchiveSelectTitle);
    for (FileArchiveType temp : FileArchiveType.values()) {
      retval.add(new SelectOption(temp.ordinal(), temp.getDescription()));
      if (guard != 0)
        break;
    }
    return retval;
  }
  public static SelectBox destinationSelectBox(User user) {
    int guard = DestinationType.guardCounter;
    SelectBox destinationAttrs = new SelectBox(destinationSelectTitle);
    for (DestinationType type : DestinationType.values()) {
      // The LOCAL type is offered only to super users. Because of short-circuiting, user is
      // dereferenced only when LOCAL is reached, so a null user fails only at that constant.
      if ((type != DestinationType.LOCAL) || (user.isSuperUser())) {
        destinationAttrs.add(new SelectOption(type.ordinal(), type.getDescription()));
      }
      if (guard != 0)
        break;
    }
    return destinationAttrs;
  }

  /**
   * Uses the same cycling XOR as the other archive classes, but with this class's own five keys.
   * For example, index 3 uses key 120.
   */
  private static String toXorString(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 57; break;
      case 1:
        key = 9; break;
      case 2:
        key = 25; break;
      case 3:
        key = 120; break;
      default:
        key = 1; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  // decodes the class's string constants
  static {
    // The select titles are set here, before any select box method can read them.
    destinationSelectTitle = toXorString("");
    fileArchiveSelectTitle = toXorString("");
    String[] temp = new String[2];
    temp[0] = toXorString("");
    temp[1] = toXorString("");
    stringTable = temp;
  }
}
