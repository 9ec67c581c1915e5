/*
 * Opens a FileOutputStream on the local disk at the archive directory, joined by the platform
 * separator to the archive name expanded against the source date. Path, name and the optional
 * source date must be set before open, which reads them at call time.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class LocalFSOutputStreamWrapper
  implements DestinationOutputStreamWrapper
{
  protected String localArchiveName = null;

  protected String localArchivePath = null;

  protected Date sourceDate = null;
  private static final String stringValue;

  /**
   * The constructor does nothing, but it still declares FileNotFoundException, so callers must
   * handle or declare it.
   */
  public LocalFSOutputStreamWrapper()
    throws FileNotFoundException
  {
  }

  @Override
  public OutputStream open()
    throws ServerException
  {
    String generatedArchiveName = FilenameTemplateUtil.format(this.localArchiveName, this.sourceDate);
    // For example, the path /backups and an expanded name nightly.zip give /backups/nightly.zip on
    // Unix. A null path becomes the text "null" in the concatenation.
    String fileName = this.localArchivePath + File.separator + generatedArchiveName;
    try {
      // FileOutputStream creates or truncates the file. A missing directory or a denied permission
      // raises FileNotFoundException, an IOException, which is caught below.
      return new FileOutputStream(fileName);
    } catch (IOException e) {
      throw new ServerException(stringValue, e);
    }
  }

  public String getLocalArchiveName()
  {
    return this.localArchiveName;
  }

  public void setLocalArchiveName(String localArchiveName) {
    this.localArchiveName = localArchiveName;
  }

  public String getLocalArchivePath() {
    return this.localArchivePath;
  }

  public void setLocalArchivePath(String localArchivePath) {
    this.localArchivePath = localArchivePath;
  }

  @Override
  public void setSourceDate(Date sourceDate)
  {
    this.sourceDate = sourceDate;
  }

  /**
   * Each character is XORed with a key chosen by i % 5 from five fixed values, and the result is
   * interned.
   */
  private static String toXorString(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 22; break;
      case 1:
        key = 25; break;
      case 2:
        key = 96; break;
      case 3:
        key = 8; break;
      default:
        key = 39; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  // decodes the class's string constant
  static {
    stringValue = toXorString("");
  }
}
