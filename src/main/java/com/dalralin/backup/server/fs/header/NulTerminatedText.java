/*
 * Reads the whole content of a record stream into memory, decodes it with a charset named at class
 * load, and keeps only the text before the first NUL character. The source record is kept so that
 * getPrimary and getSecondary can forward to it, and the text does not change after construction.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.RecordSource;
import com.dalralin.backup.server.fs.SpecialFile;
import com.dalralin.backup.server.fs.block.FileContentRef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NulTerminatedText
  implements SpecialFile
{
  private String text;
  private RecordSource source;
  
  public NulTerminatedText(StreamRecord pSource)
    throws IOException, FsException
  {
    ByteArrayOutputStream lOut = new ByteArrayOutputStream();
    this.source = pSource;
    // copyStream reads the stream to its end and closes both streams before decoding starts.
    copyStream(pSource.openStream(), lOut);
    try {
      this.text = new String(lOut.toByteArray(), charsetName);
      // For example, decoded text "ab\0c" is cut to "ab"; if there is no NUL, the whole decoded
      // text is kept.
      int lEndPos = this.text.indexOf('\000');
      if (lEndPos >= 0)
        this.text = this.text.substring(0, lEndPos);
    } catch (Exception e) {
      // Decoding failures, such as an unknown charset name, become an FsException with the same
      // message and the original exception as its cause.
      FsException f = new FsException(e.getMessage());
      f.initCause(e);
      throw f;
    }
  }
  
  @Override
  public String getText() { return this.text; }
  
  private void copyStream(InputStream inputStream, OutputStream pOut) throws IOException {
    int iDiagState = Diagnostics.state;
    byte[] buffer = new byte[8192];
    do {
      // Each chunk of up to 8192 bytes is written and flushed before the next read; with
      // iDiagState 0, the loop ends when read returns -1.
      int read = inputStream.read(buffer, 0, buffer.length);
      if ((read == -1) && (iDiagState == 0))
        break;
      pOut.write(buffer, 0, read);
      pOut.flush();
    } while (iDiagState == 0);
    inputStream.close();
    pOut.close();
  }
  
  public int getFormatCode() { return 1; }
  
  public String getLabel() {
    return "";
  }
  
  /**
   * Both getters delegate to the record passed to the constructor.
   */
  public FileContentRef getPrimary() { return this.source.primary(); }
  public FileContentRef getSecondary() { return this.source.secondary(); }
  
  private static final String charsetName;
  
  static
  {
    charsetName = decode("");
  }
  
  // XOR-decodes an embedded string with a five-value rotating key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    if (chars.length == 0) return "";
    // Same XOR scheme as the header's decode, but with keys 18, 11, 48, 31, 35 by index mod 5; for
    // example, index 6 uses key 11.
    int i = 0;
    do {
      int key;
      switch (i % 5) {
      case 0:
        key = 18;
        break;
      case 1:
        key = 11;
        break;
      case 2:
        key = 48;
        break;
      case 3:
        key = 31;
        break;
      default:
        key = 35;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }
}
