/*
 * Reads a file system stored in a block source and resolves path strings to inode references.
 * getNode splits a path with splitPath, then resolvePath starts at getRootNode. At each name it
 * uses the subclass's toKey and getEntry to load the current node's entry, then looks the name up
 * in that Directory's entries map. resolveRecursive does the same walk from a given node, with
 * names popped from a Stack. openFileSystem probes a block with CompactFileSystem,
 * ExtendedFileSystem and HeaderFileSystem in that order and returns the first one whose openSource
 * succeeds.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.filelayer.blockstore.BlockInfo;
import com.dalralin.backup.server.filelayer.blockstore.BlockInfoAdapter;
import com.dalralin.backup.server.fs.block.BlockSource;
import com.dalralin.backup.server.fs.compact.CompactFileSystem;
import com.dalralin.backup.server.fs.extended.ExtendedFileSystem;
import com.dalralin.backup.server.fs.header.HeaderFileSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

public abstract class AbstractFileSystem
  implements FileSystem
{
  /**
   * Assigned only in the last state of the static initializer, after every table slot is filled,
   * so it is null until class initialization completes.
   */
  protected static Logger log;
  /**
   * Message fragments at indexes 0 to 10; methods append them to path names or log them on their
   * own.
   */
  private static final String[] strings;

  // Builds the string table used for messages.
  static {
    String[] table = new String[11];
    String[] target = table;
    int index = 0;
    String encoded = "";
    // Starting at -1 selects the default branch first, which writes slot 0 and moves to state 0.
    // Each later state n writes slot n+1, so state 9 writes slot 10 and ends the loop.
    int state = -1;
    decode:
    while (true) {
      int current = state;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int done;
      // done decides what the next inner pass does: 0 transforms one character, 1 checks whether
      // every character has been handled.
      if (length <= 1) {
        done = 0;
      } else {
        done = 1;
      }
      while (true) {
        if (done == 0 && length > 0) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char c = work[at];
            int mask;
            // The XOR mask for each character depends on its position modulo 5, so positions 0, 5,
            // 10 and so on share a mask.
            switch (pos % 5) {
              case 0:
                mask = 71;
                break;
              case 1:
                mask = 25;
                break;
              case 2:
                mask = 2;
                break;
              case 3:
                mask = 11;
                break;
              default:
                mask = 25;
                break;
            }
            work[at] = (char) (c ^ mask);
            pos++;
            // end equals the text length and is nonzero whenever a character is being transformed,
            // so each inner pass handles exactly one character and then returns to the completion
            // check.
            if (end != 0) {
              break;
            }
            work = buffer;
            at = end;
          }
          done = 1;
          continue;
        }
        if (end <= pos) {
          // Interning makes equal fragments share one String instance.
          String value = new String(buffer).intern();
          switch (current) {
            case 0:
              target[index] = value;
              target = table;
              index = 2;
              encoded = "";
              state = 1;
              continue decode;
            case 1:
              target[index] = value;
              target = table;
              index = 3;
              encoded = "";
              state = 2;
              continue decode;
            case 2:
              target[index] = value;
              target = table;
              index = 4;
              encoded = "";
              state = 3;
              continue decode;
            case 3:
              target[index] = value;
              target = table;
              index = 5;
              encoded = "";
              state = 4;
              continue decode;
            case 4:
              target[index] = value;
              target = table;
              index = 6;
              encoded = "";
              state = 5;
              continue decode;
            case 5:
              target[index] = value;
              target = table;
              index = 7;
              encoded = "";
              state = 6;
              continue decode;
            case 6:
              target[index] = value;
              target = table;
              index = 8;
              encoded = "";
              state = 7;
              continue decode;
            case 7:
              target[index] = value;
              target = table;
              index = 9;
              encoded = "";
              state = 8;
              continue decode;
            case 8:
              target[index] = value;
              target = table;
              index = 10;
              encoded = "";
              state = 9;
              continue decode;
            case 9:
              target[index] = value;
              // The table becomes visible through strings only here, together with the logger,
              // after slot 10 is written.
              strings = table;
              log = Logger.getLogger(AbstractFileSystem.class.getName());
              break decode;
            default:
              target[index] = value;
              target = table;
              index = 1;
              encoded = "";
              state = 0;
              continue decode;
          }
        }
        done = 0;
      }
    }
  }

  @Override
  public abstract VolumeInfo openSource(BlockSource source)
    throws FsException, IOException;

  @Override
  public abstract void close()
    throws IOException;

  @Override
  public abstract InodeRef getRootNode();

  /**
   * Drops empty path segments, resolves what is left, and turns a null result into FsException.
   * The message is the path followed by strings[9]. A null result means some name was absent from
   * its parent directory.
   */
  @Override
  public InodeRef getNode(String fileName)
    throws FsException, IOException
  {
    InodeRef node = resolvePath(splitPath(fileName));
    if (node == null)
      throw new FsException(fileName + strings[9]);
    return node;
  }

  /**
   * An empty list returns the root reference unchanged. Each name is resolved inside the entry
   * reached so far. A null root, key or entry is only logged and is not treated as an error here.
   * A missing name makes the method return null. An entry that is not a Directory makes it throw.
   */
  @Override
  public InodeRef resolvePath(List pathList)
    throws IOException, FsException
  {
    // Read once before the walk; when it is nonzero, the walk stops after the first name.
    int flag = FsException.breakFlag;
    InodeRef node = getRootNode();
    if (node == null)
      log.warn(strings[6]);

    for (String chunk : (List<String>) pathList) {
      log.warn(strings[2] + chunk);
      Inode key = toKey(node);
      if (key == null) {
        log.warn(strings[1]);
      }
      FsEntry entry = getEntry(key);
      if (entry == null) {
        log.warn(strings[0]);
      }
      // instanceof is false for null, so a missing entry also reaches the FsException branch
      // below.
      if ((entry instanceof Directory)) {
        Directory dir = Directory.class.cast(entry);
        if (dir == null) {
          log.warn(strings[3]);
        }
        if (entry == null) {
          log.warn(strings[0]);
        }
        Map files = dir.getEntries();
        node = (InodeRef)files.get(chunk);
        if (node == null)
          log.warn(strings[5]);
      }
      else
      {
        throw new FsException(strings[4]);
      }
      // Stopping on a missing name returns null to the caller instead of trying to descend into
      // nothing.
      if ((node == null) || (flag != 0))
      {
        break;
      }
    }

    return node;
  }

  /**
   * Splits with a regular expression made from getPathSeparator() followed by strings[8], and
   * keeps only non-empty pieces, in order. When flag is nonzero, only the first piece is examined.
   */
  public ArrayList splitPath(String pathName) {
    int flag = FsException.breakFlag;
    ArrayList pathList = new ArrayList();
    String[] chunks = pathName.split("" + getPathSeparator() + strings[8]);
    for (String chunk : chunks) {
      if (!chunk.isEmpty()) {
        pathList.add(chunk);
      }
      if (flag != 0) {
        break;
      }
    }

    return pathList;
  }

  /**
   * Consumes the stack, taking one name per call from its top, so the caller must push the first
   * path segment last. An empty stack returns startNode. If the current entry cannot be cast to
   * Directory, the ClassCastException is treated like an absent name: FsException with pathName
   * followed by strings[10].
   */
  protected InodeRef resolveRecursive(String pathName, Stack pathResolves, InodeRef startNode, boolean mustExist)
    throws FsException, IOException
  {
    if (pathResolves.isEmpty()) {
      return startNode;
    }

    InodeRef node = null;
    Inode key = toKey(startNode);
    try
    {
      Directory dir = (Directory)getEntry(key);
      Map files = dir.getEntries();
      node = (InodeRef)files.get(pathResolves.pop());
    } catch (ClassCastException e) {
      node = null;
    }
    if (node == null) {
      throw new FsException(pathName + strings[10]);
    }

    return resolveRecursive(pathName, pathResolves, node, false);
  }

  @Override
  public abstract Inode toKey(InodeRef ref)
    throws FsException, IOException;

  @Override
  public abstract FsEntry getEntry(Inode key)
    throws FsException, IOException;

  /**
   * Does nothing by default; SnapshotReader.setRoot passes a directory's entries map here, so that
   * call only has an effect in subclasses that override this method.
   */
  @Override
  public void configure(Map argMap)
  {
  }

  /**
   * All three attempts share one BlockInfoAdapter. An FsException from openSource means the format
   * was not accepted, so the next type is tried; the order decides which format wins when several
   * could open the block. An IOException from any attempt skips the remaining ones. If nothing
   * succeeds, the method throws FsException with strings[7].
   */
  public static FileSystem openFileSystem(BlockInfo blockInfo) throws FsException {
    BlockInfoAdapter source = new BlockInfoAdapter(blockInfo);
    try {
      try
      {
        FileSystem fileSystem = new CompactFileSystem();
        fileSystem.openSource(source);
        return fileSystem;
      } catch (FsException e) {
      }
      try {
        FileSystem fileSystem = new ExtendedFileSystem();
        fileSystem.openSource(source);
        return fileSystem;
      } catch (FsException e) {
      }
      try {
        FileSystem fileSystem = new HeaderFileSystem();
        fileSystem.openSource(source);
        return fileSystem;
      } catch (FsException e) {
      }
    } catch (IOException e) {
    }
    throw new FsException(strings[7]);
  }

  /**
   * Same list as splitPath, exposed through the FileSystem interface.
   */
  @Override
  public List toPathList(String name)
  {
    return splitPath(name);
  }
}
