/*
 * Command-line driver that picks one operation from a set of flags and runs it: backup, restore,
 * scan, check and file-processing tasks, a block-map printout, and key-pair generation,
 * conversion, export and printing. main sets up logging and the Bouncy Castle provider and parses
 * the arguments into a CommandLine. It then tests system properties, keyed by entries of the
 * static string table, in a fixed order and runs the first operation whose property is set. The
 * file-based operations split a path into parent directory and name, build a TestTask subclass and
 * pass it to runTimedTask, which prints the elapsed milliseconds. Buffer size, thread count and
 * crypto settings are read from system properties when each task is built, and every key-loading
 * path sets one shared system property to the key file path just before CryptoUtil.loadKeyPair is
 * called.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.journal.SegmentLocator;
import com.dalralin.backup.server.task.test.BackupTask;
import com.dalralin.backup.server.task.test.CheckTask;
import com.dalralin.backup.server.task.test.FileProcessTask;
import com.dalralin.backup.server.task.test.FileRangeTask;
import com.dalralin.backup.server.task.test.RestoreTask;
import com.dalralin.backup.server.task.test.ScanTask;
import com.dalralin.backup.server.task.test.SegmentTask;
import com.dalralin.backup.server.task.test.TestTask;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherKey;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class FLDriver {
	   /**
	    * Buffer size used when loadBufferSize finds no property: 4 * 1024 = 4096 bytes.
	    */
	   private static final int defaultBufferSize = 4 * 1024;
	   /**
	    * Fixed size passed to BackupTask, RestoreTask and FileRangeTask; unlike bufferSize, no
	    * property changes it.
	    */
	   private static final int chunkSize = 256;
	   /**
	    * Set once in the static block from the extra entry produced before the table, and passed
	    * to BinaryIO.validateCommandLine as the program name.
	    */
	   private static final String programName;
	   static Logger logger;
	   /**
	    * Written only by loadBufferSize and read only by backupFiles; an instance on which
	    * loadBufferSize never ran passes the int default 0 to BackupTask.
	    */
	   private int bufferSize;
	   private Options options;
	   /**
	    * Long option names handed, together with optionalOptions, to BinaryIO.validateCommandLine;
	    * they come from the same table entries that main later looks up as system property keys.
	    */
	   private String[] requiredOptions;
	   private String[] optionalOptions;
	   /**
	    * Assigned in main right after parsing; System.getProperties() returns the live property
	    * set, so System.setProperty calls made later are visible through this reference.
	    */
	   private Properties systemProperties;
	   /**
	    * Fixed table of 102 strings filled by the static block; the whole class refers to entries
	    * by index, so an index names the same option, property key or message everywhere it
	    * appears.
	    */
	   private static final String[] strings;
	   
	   static {
	      // Decodes the XOR-obfuscated string table; the program name is decoded first, then entries 0..101.
	      String[] params = new String[102];
	      // Holds the entry produced on the pass with index -1, which becomes programName rather
	      // than a table slot.
	      String programNameValue = null;
	      // The loop starts at -1, so it makes 103 passes: the first yields programName and each
	      // later pass fills params[arrayIndex] for indexes 0 to 101.
	      for (int arrayIndex = -1; arrayIndex < params.length; arrayIndex++) {
	         String paramString = "";
	         char[] chars = paramString.toCharArray();
	         for (int i = 0; i < chars.length; i++) {
	            char intCipher;
	            // Each character is XORed with one of five fixed values chosen by its position
	            // modulo 5; for example, position 7 uses the value for 7 % 5 = 2, the same one
	            // used at positions 2 and 12.
	            switch(i % 5) {
	            case 0:
	               intCipher = 93;
	               break;
	            case 1:
	               intCipher = 126;
	               break;
	            case 2:
	               intCipher = 61;
	               break;
	            case 3:
	               intCipher = 74;
	               break;
	            default:
	               intCipher = 58;
	            }
	            chars[i] = (char)(chars[i] ^ intCipher);
	         }
	         // intern() returns the canonical String instance, so equal table entries share one
	         // object.
	         String param = new String(chars).intern();
	         if (arrayIndex < 0) {
	            programNameValue = param;
	         } else {
	            params[arrayIndex] = param;
	         }
	      }

	      programName = programNameValue;
	      strings = params;
	      logger = Logger.getLogger(FLDriver.class.getName());
	   }

	   /**
	    * Builds 22 options: seventeen plain flags without values, four options that each take one
	    * value, and a help option. It also records the names used for validation: requiredOptions
	    * holds the seventeen flags plus help, and optionalOptions holds the four valued options.
	    * parseCommandLine calls this before every parse.
	    */
	   private void initOptions() {
	      this.requiredOptions = new String[]{strings[17], strings[47], strings[50], strings[45], strings[52], strings[14], strings[49], strings[26], strings[43], strings[15], strings[40], strings[19], strings[42], strings[76], strings[10], strings[35], strings[23], strings[87]};
	      this.optionalOptions = new String[]{strings[37], strings[89], strings[7], strings[74]};
	      // The constructor arguments are short name, long name, takes-a-value and description;
	      // every plain flag here has an empty short name and takes no value.
	      Option aOption = new Option("", strings[17], false, strings[71]);
	      Option rOption = new Option("", strings[47], false, strings[92]);
	      Option r2Option = new Option("", strings[50], false, strings[70]);
	      Option iOption = new Option("", strings[45], false, strings[83]);
	      Option phOption = new Option("", strings[52], false, strings[91]);
	      Option fOption = new Option("", strings[14], false, strings[81]);
	      Option fsOption = new Option("", strings[49], false, strings[86]);
	      Option kOption = new Option("", strings[26], false, strings[93]);
	      Option dOption = new Option("", strings[40], false, strings[41]);
	      Option eOption = new Option("", strings[43], false, strings[85]);
	      Option pOption = new Option("", strings[15], false, strings[20]);
	      Option kpOption = new Option("", strings[19], false, strings[78]);
	      Option ppOption = new Option("", strings[42], false, strings[82]);
	      Option cOption = new Option("", strings[76], false, strings[80]);
	      Option cbOption = new Option("", strings[10], false, strings[79]);
	      Option bOption = new Option("", strings[35], false, strings[84]);
	      Option enOption = new Option("", strings[87], false, strings[73]);
	      // OptionBuilder keeps its settings in static state until create() builds an option and
	      // resets that state. Each group of with/has calls must therefore stay directly before
	      // its own create call, or settings would carry over into the wrong option.
	      OptionBuilder.withArgName(strings[37]);
	      OptionBuilder.hasArg();
	      OptionBuilder.withDescription(strings[75]);
	      OptionBuilder.withLongOpt(strings[37]);
	      Option keyfileOption = OptionBuilder.create("");
	      OptionBuilder.withArgName(strings[89]);
	      OptionBuilder.hasArg();
	      OptionBuilder.withDescription(strings[77]);
	      OptionBuilder.withLongOpt(strings[89]);
	      Option passwordOption = OptionBuilder.create("");
	      OptionBuilder.withArgName(strings[7]);
	      OptionBuilder.hasArg();
	      OptionBuilder.withDescription(strings[88]);
	      OptionBuilder.withLongOpt(strings[7]);
	      Option threadOption = OptionBuilder.create("");
	      OptionBuilder.withArgName(strings[74]);
	      OptionBuilder.hasArg();
	      OptionBuilder.withDescription(strings[90]);
	      OptionBuilder.withLongOpt(strings[74]);
	      Option setBufferOption = OptionBuilder.create("");
	      // The help option gets no hasArg call, so it takes no value; create() without an
	      // argument builds it from the long name alone.
	      OptionBuilder.withLongOpt(strings[23]);
	      OptionBuilder.withDescription(strings[72]);
	      Option helpOption = OptionBuilder.create();
	      this.options = new Options();
	      this.options.addOption(aOption);
	      this.options.addOption(rOption);
	      this.options.addOption(r2Option);
	      this.options.addOption(iOption);
	      this.options.addOption(phOption);
	      this.options.addOption(fOption);
	      this.options.addOption(fsOption);
	      this.options.addOption(kOption);
	      this.options.addOption(dOption);
	      this.options.addOption(eOption);
	      this.options.addOption(pOption);
	      this.options.addOption(kpOption);
	      this.options.addOption(ppOption);
	      this.options.addOption(cOption);
	      this.options.addOption(cbOption);
	      this.options.addOption(enOption);
	      this.options.addOption(keyfileOption);
	      this.options.addOption(passwordOption);
	      this.options.addOption(threadOption);
	      this.options.addOption(setBufferOption);
	      this.options.addOption(bOption);
	      this.options.addOption(helpOption);
	   }

	   /**
	    * Returns the parsed command line or ends the process. Any exception from parsing or from
	    * validateCommandLine reaches the outer catch, which exits with status 1. Because of that,
	    * main uses the returned line without a null check.
	    */
	   private CommandLine parseCommandLine(String[] args) {
	      CommandLine line = null;
	      this.initOptions();

	      try {
	         CommandLineParser parser = new PosixParser();

	         try {
	            line = parser.parse(this.options, args);
	         } catch (ParseException e) {
	            // A parse error is reported on stderr with a table prefix, then rethrown so that
	            // the outer catch handles it the same way as a validation failure.
	            System.err.println(strings[59] + e.getMessage());
	            throw e;
	         }

	         // Validation gets the parsed line, the full option set, both name lists and the
	         // program name; whatever it throws ends in the exit below.
	         BinaryIO.validateCommandLine(line, this.options, this.requiredOptions, this.optionalOptions, programName);
	         return line;
	      } catch (Exception e) {
	         System.exit(1);
	         return line;
	      }
	   }

	   /**
	    * Reads the buffer size from the property named by strings[74], the same name as the
	    * set-buffer option. For example, "8192" gives 8192, an absent property gives 4096, and
	    * "abc" raises FileLayerException wrapping the NumberFormatException. Zero or negative
	    * numbers are stored as given.
	    */
	   private void loadBufferSize() throws FileLayerException {
	      if(System.getProperty(strings[74]) == null) {
	         this.bufferSize = defaultBufferSize;
	      } else {
	         try {
	            this.bufferSize = Integer.parseInt(System.getProperty(strings[74]));
	         } catch (NumberFormatException e) {
	            throw new FileLayerException(strings[94], e);
	         }
	      }
	   }

	   /**
	    * Measures wall-clock milliseconds around task.execute() and prints the difference between
	    * two table strings. If execute throws, the exception propagates and no time is printed.
	    */
	   private void runTimedTask(TestTask task) throws ServerException {
	      long start = 0L;
	      long stop = 0L;
	      start = System.currentTimeMillis();
	      task.execute();
	      stop = System.currentTimeMillis();
	      System.out.println(strings[55] + new Long(stop - start).toString() + strings[54]);
	   }

	   /**
	    * Returns null unless the property strings[10] is set. When it is set, the key file
	    * property and the password property must both exist; if either is missing, the method
	    * prints a message and exits with status 1 before loading anything. The key pair is then
	    * loaded and turned into a CipherKey with the password, and a CryptoException is wrapped in
	    * ServerException.
	    */
	   private CipherKey loadCryptoKey() throws ServerException {
	      CipherKey key;
	      KeyPair pair;
	      key = null;
	      if(System.getProperty(strings[10]) != null) {
	         if(System.getProperty(strings[37]) == null) {
	            System.err.println(strings[97]);
	            System.exit(1);
	         }

	         if(System.getProperty(strings[89]) == null) {
	            System.err.println(strings[95]);
	            System.exit(1);
	         }

	         String keyFile = System.getProperty(strings[37]);

	         // CryptoUtil.loadKeyPair takes no path argument. Every loadKeyPair call in this class
	         // comes right after this same property is set to the key file path, and the setting
	         // stays in System properties afterwards.
	         System.setProperty(strings[2], keyFile);
	         try {
	            pair = CryptoUtil.loadKeyPair();
	            key = CryptoUtil.createCipherKey(pair, System.getProperty(strings[89]));
	         } catch (CryptoException e) {
	            throw new ServerException(e);
	         }
	      }

	      // The key's text form is built only when debug logging is on; the null case logs a fixed
	      // table message instead.
	      if(logger.isDebugEnabled()) {
	         if(key == null) {
	            logger.debug(strings[96]);
	         } else {
	            logger.debug("\n" + key.toString());
	         }
	      }

	      return key;
	   }

	   /**
	    * Returns 1 when the property strings[76] exists, whatever its value, and 0 otherwise; the
	    * result goes to BackupTask as its flag argument.
	    */
	   private int checkFlagProperty() {
	      int flags = 0;
	      if(System.getProperty(strings[76]) != null) {
	         flags = 1;
	         if(logger.isInfoEnabled()) {
	            logger.info(strings[101]);
	         }
	      }

	      return flags;
	   }

	   /**
	    * Returns 1 when the property strings[10] exists. That is the same property that makes
	    * loadCryptoKey build a key, so backupFiles passes a key flag of 1 together with the key
	    * that loadCryptoKey built from that property.
	    */
	   private int checkKeyFlag() {
	      int keyFlag = 0;
	      if(System.getProperty(strings[10]) != null) {
	         keyFlag = 1;
	         if(logger.isInfoEnabled()) {
	            logger.info(strings[9]);
	         }
	      }

	      return keyFlag;
	   }

	   /**
	    * Parses the property strings[7], the thread option's name. For example, "4" gives 4 and an
	    * absent property gives 1. A non-numeric value throws an unchecked NumberFormatException
	    * that is not wrapped in ServerException. Zero or negative counts are passed on unchanged.
	    */
	   private int getThreadCount() {
			int threadCount;
			if (System.getProperty(strings[7]) != null) {
				threadCount = Integer.parseInt(System
						.getProperty(strings[7]));
			} else {
				threadCount = 1;
			}
			if (logger.isInfoEnabled()) {
				logger.info(strings[8] + threadCount + "");
			}
			return threadCount;
	   }

	   /**
	    * new File(null) throws NullPointerException, which is turned into ServerException with a
	    * table message. The destination's parent becomes the task directory and its name the
	    * output name. For a bare name such as "out.bak", getParentFile returns null, and that null
	    * is what BackupTask receives.
	    */
	   public void backupFiles(String src, String dest) throws ServerException, InvalidArgumentException {
	      File srcFile = null;
	      File destFile = null;
	      File destParent = null;
	      try {
	         srcFile = new File(src);
	         destFile = new File(dest);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      destParent = destFile.getParentFile();
	      // Java evaluates the arguments left to right, so the flag, thread-count and key-flag
	      // messages are logged before loadCryptoKey, which can still end the process.
	      BackupTask task = new BackupTask(this.bufferSize, chunkSize, srcFile, destParent, destFile.getName(), this.checkFlagProperty(), this.getThreadCount(), this.checkKeyFlag(), this.loadCryptoKey());
	      this.runTimedTask(task);
	   }

	   /**
	    * Parses both bounds with Integer.parseInt; bad input throws NumberFormatException, which
	    * is not wrapped. The method prints each needed segment number, then prints one line per
	    * source block in ascending order, joining the block to its mapped location with a table
	    * separator.
	    */
	   public void printBlockMap(String startString, String endString) throws ServerException, InvalidArgumentException {
	      Map blkLocMap = null;
	      int startInt = 0;
	      int endInt = 0;
	      int[] allNeededSegments = null;
	      List sourceBlockList = null;
	      Iterator iterator = null;
	      startInt = Integer.parseInt(startString);
	      endInt = Integer.parseInt(endString);
	      allNeededSegments = SegmentLocator.getNeededSegments(startInt, endInt);
	      System.out.println(strings[99]);

	      for(int i = 0; i < allNeededSegments.length; ++i) {
	         System.out.println(allNeededSegments[i]);
	      }

	      blkLocMap = SegmentLocator.mapBlockLocations(startInt, endInt, allNeededSegments);
	      // The map keys are copied into a list and sorted so that the output is ordered; the cast
	      // inside the loop requires every key to be an Integer.
	      sourceBlockList = new ArrayList(blkLocMap.keySet());
	      Collections.sort(sourceBlockList);

	      iterator = sourceBlockList.iterator();
	      System.out.println(strings[100]);
	      while(iterator.hasNext()) {
	         Integer iSourceBlock = (Integer)iterator.next();
	         System.out.println(iSourceBlock + strings[98] + blkLocMap.get(iSourceBlock));
	      }
	   }

	   /**
	    * Loads the optional crypto key before building the task, so a missing key file or password
	    * property exits the process first. The task gets chunkSize but not bufferSize.
	    */
	   public void restoreFile(String backup, String output) throws ServerException {
	      File backupFile = null;
	      File outputFile = null;
	      File backupParent = null;
	      CipherKey cipherKey = null;
	      try {
	         backupFile = new File(backup);
	         outputFile = new File(output);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      backupParent = backupFile.getParentFile();
	      cipherKey = this.loadCryptoKey();
	      RestoreTask task = new RestoreTask(chunkSize, outputFile, backupParent, backupFile.getName(), cipherKey);
	      this.runTimedTask(task);
	   }

	   /**
	    * Passes -1 for both start block and offset and false for scan-first; these are the same -1
	    * values main uses when no numbers follow the file name.
	    */
	   public void processFile(String fileName) throws ServerException {
	      this.processFileWithFlag(fileName, -1L, -1L, false);
	   }

	   /**
	    * Resolves the path into parent directory and name and runs a FileProcessTask with the
	    * given block values and scan flag; a null path becomes ServerException.
	    */
	   public void processFileWithFlag(String file, long startBlock, long offset, boolean scanFirst) throws ServerException {
	      File f = null;
	      File parent = null;
	      try {
	         f = new File(file);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      parent = f.getParentFile();
	      FileProcessTask task = new FileProcessTask(parent, f.getName(), startBlock, offset, scanFirst);
	      this.runTimedTask(task);
	   }

	   /**
	    * Same path handling as the other task methods, with a ScanTask that gets only the
	    * directory and file name.
	    */
	   public void scanFile(String file) throws ServerException {
	      File f = null;
	      File parent = null;
	      try {
	         f = new File(file);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      parent = f.getParentFile();
	      ScanTask task = new ScanTask(parent, f.getName());
	      this.runTimedTask(task);
	   }

	   /**
	    * The segment index, start and byte count reach SegmentTask unchecked; main has already
	    * parsed them as ints.
	    */
	   public void processSegment(int segmentIndex, int start, int bytesToRead, String file) throws ServerException {
	      File f = null;
	      File parent = null;
	      try {
	         f = new File(file);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      parent = f.getParentFile();
	      SegmentTask task = new SegmentTask(segmentIndex, start, bytesToRead, parent, f.getName());
	      this.runTimedTask(task);
	   }

	   /**
	    * Delegates with -1 for both start block and offset.
	    */
	   public void processFileDefault(String file) throws ServerException {
	      this.processFileRange(file, -1L, -1L);
	   }

	   /**
	    * Runs a FileRangeTask with chunkSize and the given block values; -1 is what main passes
	    * for a value that was not supplied.
	    */
	   public void processFileRange(String file, long startBlock, long offset) throws ServerException {
	      File f = null;
	      File parent = null;
	      try {
	         f = new File(file);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      parent = f.getParentFile();
	      FileRangeTask task = new FileRangeTask(chunkSize, parent, f.getName(), startBlock, offset);
	      this.runTimedTask(task);
	   }

	   /**
	    * A positive bitsize selects CryptoUtil.generateKeyPair(bitsize); zero or negative selects
	    * the default pair. For example, main passes 0 when no size argument follows, and "2048"
	    * yields generateKeyPair(2048). The key is generated and encoded before the output is
	    * opened, so a generation failure leaves the output file untouched.
	    */
	   public void generateKeyFile(String keyLocation, int bitsize) throws ServerException {
	      KeyPair pair = null;
	      String privateKeyString = null;
	      File keyFile = null;
	      FileOutputStream stream = null;
	      try {
	         keyFile = new File(keyLocation);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }
	      try {
	         if (bitsize > 0) {
	   	         System.out.println(strings[58] + bitsize + strings[56]);
	   	         pair = CryptoUtil.generateKeyPair(bitsize);
	         } else {
	   	         System.out.println(strings[57]);
		         pair = CryptoUtil.generateDefaultKeyPair();
	         }
	         privateKeyString = CryptoUtil.encodePrivateKey(pair.getPrivate());
	      } catch (CryptoException e) {
	         throw new ServerException(e);
	      }

	      try {

	         try {
	            stream = new FileOutputStream(keyFile);
	         } catch (FileNotFoundException e) {
	            throw new ServerException(strings[0] + keyLocation + strings[4], e);
	         } catch (SecurityException e) {
	            throw new ServerException(strings[0] + keyLocation + strings[4], e);
	         }

	         try {
	            // getBytes() uses the platform default charset to turn the encoded key text into
	            // bytes.
	            stream.write(privateKeyString.getBytes());
	         } catch (IOException e) {
	            throw new ServerException(strings[3] + keyLocation + strings[4], e);
	         }
	      } finally {
	         // Runs on success and on every failure path after the open attempt, so an opened
	         // stream is released even when the write fails.
	         BinaryIO.closeQuietly(stream);
	      }

	   }

	   /**
	    * Reverses encryptFile: reads the passphrase-protected key, decrypts the key pair with the
	    * passphrase, and writes the private key's encoded text. The output stream is opened before
	    * the input, so the output file is created or truncated even when the input is missing or
	    * decryption fails. A null passPhrase throws NullPointerException from toCharArray, which
	    * is not wrapped.
	    */
	   public void decryptFile(String encryptedContentFile, String decryptedContentFile, String passPhrase) throws ServerException {
	      FileInputStream readStream = null;
	      FileOutputStream writeStream = null;
	      File cryptFile = null;
	      File plainFile = null;
	      byte[] encryptedBytes = null;
	      KeyPair pair = null;
	      String fileContent = null;

	      try {
	         cryptFile = new File(encryptedContentFile);
	         plainFile = new File(decryptedContentFile);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      
	      try {
	         
	         try {
	            writeStream = new FileOutputStream(plainFile);
	         } catch (FileNotFoundException e) {
	            throw new ServerException(strings[0] + decryptedContentFile + strings[4], e);
	         } catch (SecurityException e) {
	            throw new ServerException(strings[0] + decryptedContentFile + strings[4], e);
	         }

	         try {
	            readStream = new FileInputStream(cryptFile);
	         } catch (FileNotFoundException e) {
	            throw new ServerException(strings[0] + encryptedContentFile + strings[4], e);
	         } catch (SecurityException e) {
	            throw new ServerException(strings[0] + encryptedContentFile + strings[4], e);
	         }

	         try {
	            // The buffer is sized from available() and filled by a single read call; the same
	            // pattern appears in encryptFile.
	            encryptedBytes = new byte[readStream.available()];
	            readStream.read(encryptedBytes);
	         } catch (IOException e) {
	            throw new ServerException(strings[6] + encryptedContentFile + strings[4], e);
	         }

	         try {
	            pair = CryptoUtil.decryptKeyPair(encryptedBytes, passPhrase.toCharArray());
	            fileContent = CryptoUtil.encodePrivateKey(pair.getPrivate());
	         } catch (CryptoException e) {
	            throw new ServerException(e);
	         }

	         try {
	            writeStream.write(fileContent.getBytes());
	         } catch (IOException e) {
	            throw new ServerException(strings[5] + decryptedContentFile + strings[4], e);
	         }
	      } finally {
	         // Both streams are closed in the finally, whichever step failed.
	         BinaryIO.closeQuietly(readStream);
	         BinaryIO.closeQuietly(writeStream);
	      }
	   }

	   /**
	    * Reads encoded private-key text, decodes it into a key pair, encrypts the private key
	    * under the passphrase, and writes the resulting bytes; decryptFile reads this output back.
	    * As in decryptFile, the output is opened first and is therefore created even when a later
	    * step fails.
	    */
	   public void encryptFile(String decryptedContentFile, String encryptedContentFile, String passPhrase) throws ServerException {
	      FileInputStream readStream = null;
	      FileOutputStream writeStream = null;
	      File cryptFile = null;
	      File plainFile = null;
	      byte[] contentBytes = null;
	      KeyPair pair = null;
	      String privateKeyString = null;

	      try {
	         plainFile = new File(decryptedContentFile);
	         cryptFile = new File(encryptedContentFile);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      
	      try {

	         try {
	            writeStream = new FileOutputStream(cryptFile);
	         } catch (FileNotFoundException e) {
	            throw new ServerException(strings[0] + encryptedContentFile + strings[4], e);
	         } catch (SecurityException e) {
	            throw new ServerException(strings[0] + encryptedContentFile + strings[4], e);
	         }

	         try {
	            readStream = new FileInputStream(plainFile);
	         } catch (FileNotFoundException e) {
	            throw new ServerException(strings[0] + decryptedContentFile + strings[4], e);
	         } catch (SecurityException e) {
	            throw new ServerException(strings[0] + decryptedContentFile + strings[4], e);
	         }

	         try {
	            contentBytes = new byte[readStream.available()];
	            readStream.read(contentBytes);
	         } catch (IOException e) {
	            throw new ServerException(strings[6] + decryptedContentFile + strings[4], e);
	         }

	         try {
	            // The bytes are turned back into text with the platform default charset, matching
	            // how generateKeyFile and decryptFile write that text.
	            privateKeyString = new String(contentBytes);
	            pair = CryptoUtil.decodeKeyPair(privateKeyString);
	            contentBytes = CryptoUtil.encryptPrivateKey(pair.getPrivate(), passPhrase.toCharArray());
	         } catch (CryptoException e) {
	            throw new ServerException(e);
	         }

	         try {
	            writeStream.write(contentBytes);
	         } catch (IOException e) {
	            throw new ServerException(strings[69] + encryptedContentFile + strings[4], e);
	         }
	      } finally {
	         BinaryIO.closeQuietly(readStream);
	         BinaryIO.closeQuietly(writeStream);
	      }

	   }

	   /**
	    * Opens the output before loading the key pair, so a load failure leaves an empty output
	    * file behind. The keyFile path is never opened here; it is only stored in the key-path
	    * property that loadKeyPair runs after.
	    */
	   public void exportPublicKey(String keyFile, String outputFile) throws ServerException {
	      File kf = null;
	      KeyPair pair = null;
	      String publicKeyString = null;
	      FileOutputStream writeStream = null;

	      try {
	         kf = new File(outputFile);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      
	      try {

	         try {
	            writeStream = new FileOutputStream(kf);
	         } catch (FileNotFoundException e) {
	            throw new ServerException(strings[0] + outputFile + strings[4], e);
	         } catch (SecurityException e) {
	            throw new ServerException(strings[0] + outputFile + strings[4], e);
	         }

	         System.setProperty(strings[2], keyFile);

	         try {
	            pair = CryptoUtil.loadKeyPair();
	            // Only the public half is encoded and written; nothing from the private key
	            // reaches the output.
	            publicKeyString = CryptoUtil.encodePublicKey(pair.getPublic());
	         } catch (CryptoException e) {
	            throw new ServerException(e);
	         }

	         try {
	            writeStream.write(publicKeyString.getBytes());
	         } catch (IOException e) {
	            throw new ServerException(strings[68] + outputFile + strings[4], e);
	         }
	      } finally {
	         BinaryIO.closeQuietly(writeStream);
	      }

	   }

	   /**
	    * Loads the key pair before opening the output, so unlike exportPublicKey, a missing or bad
	    * key file creates no output. The public key is encoded through a CipherKey built with the
	    * arguments shown, and the raw bytes are written as they come.
	    */
	   public void writeEncodedPublicKey(String privateKeyFile, String outputFile) throws ServerException {
	      File kf = null;
	      KeyPair pair = null;
	      byte[] publicKeyBytes = null;
	      FileOutputStream _writePKFile = null;
	      CipherKey pubEncKey = null;
	      System.setProperty(strings[2], privateKeyFile);

	      try {
	         pair = CryptoUtil.loadKeyPair();
	      } catch (CryptoException e) {
	         throw new ServerException(e);
	      }

	      try {
	         kf = new File(outputFile);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      try {
	         pubEncKey = new CipherKey(1, 64);
	         publicKeyBytes = pubEncKey.encodeKey(pair.getPublic());
	      } catch (CryptoException e) {
	         throw new ServerException(e);
	      }

	      
	      try {

	         try {
	            _writePKFile = new FileOutputStream(kf);
	         } catch (FileNotFoundException e) {
	            throw new ServerException(strings[0] + outputFile + strings[4], e);
	         } catch (SecurityException e) {
	            throw new ServerException(strings[0] + outputFile + strings[4], e);
	         }

	         try {
	            _writePKFile.write(publicKeyBytes);
	         } catch (IOException e) {
	            throw new ServerException(strings[3] + outputFile + strings[4], e);
	         }
	      } finally {
	         BinaryIO.closeQuietly(_writePKFile);
	      }

	   }

	   /**
	    * Loads the key pair from the given file, builds a CipherKey with the passphrase and prints
	    * its text form to stdout; a CryptoException is wrapped in ServerException.
	    */
	   public void printKey(String keyFile, String passPhrase) throws ServerException {
	      KeyPair pair = null;
	      CipherKey key = null;
	      System.setProperty(strings[2], keyFile);

	      try {
	         pair = CryptoUtil.loadKeyPair();
	         key = CryptoUtil.createCipherKey(pair, passPhrase);
	      } catch (CryptoException e) {
	         throw new ServerException(e);
	      }

	      System.out.println(key.toString());
	   }

	   /**
	    * Runs a CheckTask on the backup's parent directory and file name; a null path becomes
	    * ServerException.
	    */
	   public void checkBackup(String backup) throws ServerException {
	      File checkFile = null;
	      File f = null;
	      try {
	         checkFile = new File(backup);
	      } catch (NullPointerException e) {
	         throw new ServerException(strings[1], e);
	      }

	      f = checkFile.getParentFile();
	      CheckTask task = new CheckTask(f, checkFile.getName());
	      this.runTimedTask(task);
	   }

	   /**
	    * Built-in logging comes first, then the security provider, then the log4j file
	    * configuration, then argument parsing, and finally one branch of the selector chain. In
	    * that chain the first set property wins: if both the backup and restore properties are
	    * set, only the backup runs. No branch reads positional argument 0; inputs start at index
	    * 1, so a check for fewer than 3 arguments means two real inputs.
	    */
	   public static void main(String[] argv) {
	      configureLogging();
	      FLDriver fl = new FLDriver();
	      CommandLine line = null;
	      String[] fileParams = null;

	      // The provider is registered before any branch reaches CryptoUtil.
	      Security.addProvider(new BouncyCastleProvider());
	      // The log4j configuration is reloaded from the file named by this property, replacing
	      // the built-in setup that configureLogging applied at startup.
	      String log4jConfig = System.getProperty(strings[32]);
			PropertyConfigurator.configure(log4jConfig);
	      
	      line = fl.parseCommandLine(argv);
	      fl.systemProperties = System.getProperties();
	      if(fl.systemProperties.getProperty(strings[17]) != null) {
	         fileParams = line.getArgs();

	         try {
	            // Every branch loads the buffer size first; a bad value is logged as fatal and
	            // ends the process with status 1.
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         // The length is checked before fileParams[1] and fileParams[2] are indexed; too few
	         // arguments print usage and exit with status 1.
	         if(fileParams.length < 3) {
	            System.err.println(strings[21]);
	            System.exit(1);
	         }

	         System.out.println(strings[27] + fileParams[1] + strings[46] + fileParams[2] + "");

	         try {
	            fl.backupFiles(fileParams[1], fileParams[2]);
	         } catch (Exception e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[47]) != null) {
	         fileParams = line.getArgs();

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         if(fileParams.length < 3) {
	            System.err.println(strings[18]);
	            System.exit(1);
	         }

	         System.out.println(strings[27] + fileParams[1] + strings[46] + fileParams[2] + "");

	         try {
	            fl.restoreFile(fileParams[1], fileParams[2]);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[35]) != null) {
	         fileParams = line.getArgs();

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         if(fileParams.length < 3) {
	            System.err.println(strings[30]);
	            System.exit(1);
	         }

	         System.out.println(strings[51] + fileParams[1] + strings[48] + fileParams[2] + "");

	         try {
	            fl.printBlockMap(fileParams[1], fileParams[2]);
	         } catch (Exception e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[52]) != null) {
	         // Expects the file at index 1, then up to two optional numbers. For example, [x,
	         // data.bin, 10, 20] gives start 10 and end 20, while [x, data.bin] leaves both at -1.
	         // Missing arguments and parse failures are raised as ServerException so that they
	         // share the catch below.
	         try {
	            fileParams = line.getArgs();
	            long startBlock = -1L;
	            long endBlock = -1L;

	            try {
	               fl.loadBufferSize();
	            } catch (FileLayerException e) {
	               logger.fatal(e.getMessage());
	               System.exit(1);
	            }

	            if(fileParams.length < 2) {
	               throw new ServerException(strings[22]);
	            }

	            if(fileParams.length > 2) {
	               try {
	                  startBlock = Long.parseLong(fileParams[2]);
	                  if(fileParams.length > 3) {
	                     endBlock = Long.parseLong(fileParams[3]);
	                  }
	               } catch (NumberFormatException e) {
	                  throw new ServerException(strings[25], e);
	               }
	            }

	            System.out.println(strings[27] + fileParams[1] + "");
	            // Boolean.getBoolean is true only when the property strings[23] equals "true",
	            // ignoring case; any other value or an absent property gives false.
	            fl.processFileWithFlag(fileParams[1], startBlock, endBlock, Boolean.getBoolean(strings[23]));
	         } catch (ServerException e) {
	            // With no log4j appenders attached, the fatal log would go nowhere, so the stack
	            // trace is printed to stderr directly.
	            if(!logger.getAllAppenders().hasMoreElements()) {
	               e.printStackTrace();
	            }

	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[50]) != null) {
	         fileParams = line.getArgs();

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         if(fileParams.length < 2) {
	            System.err.println(strings[33]);
	            System.exit(1);
	         }

	         System.out.println(strings[27] + fileParams[1] + "");

	         try {
	            fl.checkBackup(fileParams[1]);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[45]) != null) {
	         fileParams = line.getArgs();

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         if(fileParams.length < 2) {
	            System.err.println(strings[16]);
	            System.exit(1);
	         }

	         System.out.println(strings[27] + fileParams[1] + "");

	         try {
	            fl.scanFile(fileParams[1]);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[14]) != null) {
	         // Needs five arguments: three ints at indexes 1 to 3 and a file at 4. For example,
	         // [x, 2, 100, 512, seg.dat] runs segment 2 from position 100 for 512 bytes of
	         // seg.dat.
	         int segmentIndex = 0;
	         int start = 0;
	         int bytesToRead = 0;
	         fileParams = line.getArgs();

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         if(fileParams.length < 5) {
	            System.err.println(strings[39]);
	            System.exit(1);
	         }

	         try {

	            try {
	               segmentIndex = Integer.parseInt(fileParams[1]);
	               start = Integer.parseInt(fileParams[2]);
	               bytesToRead = Integer.parseInt(fileParams[3]);
	            } catch (NumberFormatException e) {
	               throw new ServerException(strings[24], e);
	            }

	            System.out.println(strings[44] + segmentIndex + strings[38] + start + strings[11] + bytesToRead + strings[29] + fileParams[4] + "");
	            fl.processSegment(segmentIndex, start, bytesToRead, fileParams[4]);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[49]) != null) {
	         // Parses the same way as the branch above but runs processFileRange; there is no scan
	         // flag and no appender check.
	         try {
	            fileParams = line.getArgs();
	            long startBlock = -1L;
	            long endBlock = -1L;

	            try {
	               fl.loadBufferSize();
	            } catch (FileLayerException e) {
	               logger.fatal(e.getMessage());
	               System.exit(1);
	            }

	            if(fileParams.length < 2) {
	               throw new ServerException(strings[22]);
	            }

	            if(fileParams.length > 2) {
	               try {
	                  startBlock = Long.parseLong(fileParams[2]);
	                  if(fileParams.length > 3) {
	                     endBlock = Long.parseLong(fileParams[3]);
	                  }
	               } catch (NumberFormatException e) {
	                  throw new ServerException(strings[25], e);
	               }
	            }

	            System.out.println(strings[27] + fileParams[1] + "");
	            fl.processFileRange(fileParams[1], startBlock, endBlock);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[26]) != null) {
	         fileParams = line.getArgs();
	         // The bit size stays 0, which selects the default key pair, unless a third argument
	         // is given; a non-numeric size throws NumberFormatException, which this branch does
	         // not catch.
	         int bitsize = 0;

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         if(fileParams.length < 2) {
	            System.err.println(strings[53]);
	            System.exit(1);
	         }

	         System.out.println(strings[34] + fileParams[1] + "");
	         if (fileParams.length > 2) {
	        	 bitsize = Integer.parseInt(fileParams[2]);
	         }
	         
	         try {
	            fl.generateKeyFile(fileParams[1], bitsize);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[40]) != null) {
	         fileParams = line.getArgs();

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         // Needs the encrypted input, the plain output and the passphrase at indexes 1 to 3.
	         if(fileParams.length < 4) {
	            System.err.println(strings[41]);
	            System.exit(1);
	         }

	         System.out.println(strings[27] + fileParams[1] + strings[46] + fileParams[2] + "");

	         try {
	            fl.decryptFile(fileParams[1], fileParams[2], fileParams[3]);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[43]) != null) {
	         fileParams = line.getArgs();

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         // Needs the plain input, the encrypted output and the passphrase at indexes 1 to 3.
	         if(fileParams.length < 4) {
	            System.err.println(strings[13]);
	            System.exit(1);
	         }

	         System.out.println(strings[27] + fileParams[1] + strings[46] + fileParams[2] + "");

	         try {
	            fl.encryptFile(fileParams[1], fileParams[2], fileParams[3]);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[15]) != null) {
	         fileParams = line.getArgs();

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         // Index 1 is the key file and index 2 is the output for the public key.
	         if(fileParams.length < 3) {
	            System.err.println(strings[20]);
	            System.exit(1);
	         }

	         System.out.println(strings[27] + fileParams[1] + strings[46] + fileParams[2] + "");

	         try {
	            fl.exportPublicKey(fileParams[1], fileParams[2]);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[19]) != null) {
	         fileParams = line.getArgs();

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         if(fileParams.length < 2) {
	            System.err.println(strings[53]);
	            System.exit(1);
	         }

	         // The private key path comes from the key file property, not from the arguments, and
	         // the process exits with status 1 when that property is absent; index 1 names the
	         // output.
	         if(System.getProperty(strings[37]) == null) {
	            System.err.println(strings[36]);
	            System.exit(1);
	         }

	         System.out.println(strings[34] + fileParams[1] + strings[31] + System.getProperty(strings[37]) + strings[4]);

	         try {
	            fl.writeEncodedPublicKey(System.getProperty(strings[37]), fileParams[1]);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
	      } else if(fl.systemProperties.getProperty(strings[42]) != null) {
	         fileParams = line.getArgs();

	         try {
	            fl.loadBufferSize();
	         } catch (FileLayerException e) {
	            logger.fatal(e.getMessage());
	            System.exit(1);
	         }

	         // Index 1 is the passphrase, and the key file comes from the property checked next.
	         if(fileParams.length < 2) {
	            System.err.println(strings[28]);
	            System.exit(1);
	         }

	         if(System.getProperty(strings[37]) == null) {
	            System.err.println(strings[36]);
	            System.exit(1);
	         }

	         System.out.println(strings[27] + fileParams[1] + strings[31] + System.getProperty(strings[37]) + strings[4]);

	         try {
	            fl.printKey(System.getProperty(strings[37]), fileParams[1]);
	         } catch (ServerException e) {
	            logger.fatal(e.getMessage(), e);
	            System.exit(1);
	         }
		 } else {
	         // When no selector property is set, a message goes to stderr and execution falls
	         // through to the exit below with status 0.
	         System.err.println(strings[12]);
	      }

	      // System.exit ends the JVM even if threads started by a task are still running; every
	      // branch that did not exit earlier reaches this line.
	      System.exit(0);
	   }

	   /**
	    * Builds log4j settings in memory from four table key/value pairs so that logging works
	    * before main loads the configuration file named by a property.
	    */
	   private static void configureLogging() {
	      Properties properties = new Properties();
	      properties.setProperty(strings[66], strings[64]);
	      properties.setProperty(strings[67], strings[61]);
	      properties.setProperty(strings[63], strings[65]);
	      properties.setProperty(strings[62], strings[60]);
	      PropertyConfigurator.configure(properties);
	   }
	}
