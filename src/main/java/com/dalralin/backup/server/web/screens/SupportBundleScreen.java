/*
 * Serves a support bundle as a ZIP download to super users only. processRequest sets the response
 * up for raw, uncacheable output and then calls the write* steps in a fixed order, all sharing one
 * ZipOutputStream and one error list. Each step adds its own archive entries: server details,
 * single files and directory contents found through system properties, and listings of hosts and
 * storage disks from the peer clients. A missing file or a failed lookup is added to the list
 * rather than stopping the bundle. writeErrors runs last and writes every collected exception into
 * a single final entry.
 */
package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.screens.base.BaseScreen;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ErrorFormatter;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SupportBundleScreen extends BaseScreen
{

	/**
	 * Shared by all instances; every step logs its read, close and lookup failures here as well as
	 * adding them to the error list.
	 */
	private static Logger log = Logger.getLogger(SupportBundleScreen.class.getName());
	/**
	 * Set once in the static initializer, like stringTable, so it is ready before any instance
	 * exists.
	 */
	public static final String name;
	/**
	 * Holds 58 entries, filled once by the static initializer. Every index used in this class
	 * falls in the range 0 to 57.
	 */
	private static final String[] stringTable;

	public SupportBundleScreen()
	{}

	/**
	 * Adds nothing to the inherited preparation. processRequest calls it first, before it reads
	 * currentUser.
	 */
	@Override
    public void prepare(WebRequestContext context) throws WebException, InvalidUserException
    {
	    super.prepare(context);
    }

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * The order of the write calls sets the order of entries in the archive. writeErrors has to
	 * come last so that it sees the failures from every earlier step. An IOException from the
	 * output stream skips all remaining steps, including writeErrors.
	 */
	@Override
	public void processRequest(WebRequestContext context) throws WebException, InvalidUserException
	{
		prepare(context);
		// A user who is not a super user gets an error message and an unsuccessful context. This
		// happens before any header is set or any byte is written, so no archive is produced.
		if (!currentUser.isSuperUser())
		{
			messages.addError(stringTable[53], stringTable[51]);
			context.setSuccessful(false);
			return;
		}
		HttpServletResponse response = context.getResponse();
		response.setContentType(stringTable[50]);
		response.setHeader(stringTable[57], stringTable[56]);
		// The screen writes the response body itself, so the view renderer must be turned off and
		// raw output turned on. Otherwise the ZIP bytes would be mixed with rendered page content.
		context.setRenderView(false);
		context.setRawOutput(true);
		context.setCacheable(false);
		ZipOutputStream out = null;
		ArrayList<Exception> errors = new ArrayList<Exception>();
		// With debug logging on, this marker goes into the list before any step runs. The list is
		// then never empty, so the archive always gets an errors entry.
		if (log.isDebugEnabled())
			errors.add(new WebException(stringTable[54]));
		try
		{
			out = new ZipOutputStream(response.getOutputStream());
			writeAboutEntry(out, errors);
			writeSystemDirectoryFile(out, errors);
			writeConfigOptionsFile(out, errors);
			writeDirectoryFiles(out, errors);
			writeNamedEntryFile(out, errors);
			writePrefixedDirectoryFiles(out, errors);
			writeHostList(out, errors);
			writeStorageDiskList(out, errors);
			writeErrors(out, errors);
		}
		catch (org.mortbay.http.EOFException e)
		{
		}
		catch (IOException e)
		{
			log.error(stringTable[55], e);
		}
		finally
		{
			// The stream is null only if creating the ZipOutputStream itself failed. Closing it
			// writes the ZIP central directory, and without that the archive would be incomplete.
			if (out != null)
				try
				{
					out.close();
                }
				catch (org.mortbay.http.EOFException e)
				{
				}
				catch (IOException e)
				{
					log.error(stringTable[52], e);
				}
		}
	}

	/**
	 * The archive entry holds the text of a new ServerAbout, turned into bytes with the platform
	 * default charset. The error list is not used in this step.
	 */
	protected void writeAboutEntry(ZipOutputStream out, ArrayList<Exception> errors) throws IOException
	{
		out.putNextEntry(new ZipEntry(stringTable[49]));
		out.write(new ServerAbout().toString().getBytes());
		out.closeEntry();
	}

	/**
	 * The file path is a fixed name inside the directory given by a system property. The
	 * do/while(false) block runs exactly once, and the return inside it is the early exit when the
	 * file is absent.
	 */
	protected void writeSystemDirectoryFile(ZipOutputStream out, ArrayList<Exception> errors) throws IOException
	{
		byte buffer[] = new byte[1024];
		File file = new File(System.getProperty(stringTable[13]), stringTable[12]);
		do
		{
			// A path that does not exist, or that names a directory, is recorded as a
			// FileNotFoundException. No entry is created for it.
			if (!file.exists() || !file.isFile())
			{
				errors.add(new FileNotFoundException(stringTable[11] + file.getAbsolutePath() + ""));
				return;
			}
			// The entry is opened before the file is. A failed open or read still leaves this
			// entry in the archive, empty or partial, next to the recorded error.
			out.putNextEntry(new ZipEntry(stringTable[10] + file.getName()));
			FileInputStream fin = null;
			try
			{
				fin = new FileInputStream(file);

				int bytesRead = 0;
				// The file is copied in chunks of up to 1024 bytes. read returns -1 at end of
				// file, which ends the loop; it never returns 0 with this non-empty buffer.
				while ((bytesRead = fin.read(buffer)) > 0)
					out.write(buffer, 0, bytesRead);
            }
			catch (org.mortbay.http.EOFException e)
			{
			}
			catch (IOException e)
			{
				String msg = stringTable[8] + file.getAbsolutePath() + stringTable[3];
				log.error(msg, e);
				errors.add(new WebException(msg, e));
			}
			finally
			{
				// Close failures are recorded separately from read failures, so one file can add
				// two errors to the list.
				if (fin != null)
					try
					{
						fin.close();
                    }
					catch (IOException e)
					{
						String msg = stringTable[5] + file.getAbsolutePath() + stringTable[3];
						log.error(msg, e);
						errors.add(new WebException(msg, e));
					}
			}
			// Runs after both failures have been handled, so the entry is always closed before the
			// next step opens one.
			out.closeEntry();
        }
		while (false);
	}

	/**
	 * Follows the same pattern as writeSystemDirectoryFile and uses the same entry-name prefix.
	 * The location comes from ConfigOptionProperties, and it must be a regular file, not a
	 * directory, or it is reported as missing.
	 */
	protected void writeConfigOptionsFile(ZipOutputStream out, ArrayList<Exception> errors) throws IOException
	{
		byte buffer[] = new byte[1024];
		File configDir = new File(ConfigOptionProperties.getConfigOptionPropertiesLocation());
		do
		{
			if (!configDir.exists() || !configDir.isFile())
			{
				errors.add(new FileNotFoundException(stringTable[35] + configDir.getAbsolutePath() + ""));
				return;
			}
			out.putNextEntry(new ZipEntry(stringTable[10] + configDir.getName()));
			FileInputStream fin = null;
			try
			{
				fin = new FileInputStream(configDir);

				int bytesRead = 0;
				while ((bytesRead = fin.read(buffer)) > 0)
					out.write(buffer, 0, bytesRead);
            }
			catch (org.mortbay.http.EOFException e)
			{
			}
			catch (IOException e)
			{
				String msg = stringTable[8] + configDir.getAbsolutePath() + stringTable[3];
				log.error(msg, e);
				errors.add(new WebException(msg, e));
			}
			finally
			{
				if (fin != null)
					try
					{
						fin.close();
                    }
					catch (IOException e)
					{
						String msg = stringTable[5] + configDir.getAbsolutePath() + stringTable[3];
						log.error(msg, e);
						errors.add(new WebException(msg, e));
					}
			}
			out.closeEntry();
        }
		while (false);
	}

	/**
	 * Copies the files of a directory named by a system property, each into its own entry under
	 * one name prefix. Only the missing-directory case is reported as an error.
	 */
	protected void writeDirectoryFiles(ZipOutputStream out, ArrayList<Exception> errors) throws IOException
	{
		byte buffer[] = new byte[1024];
		File directory = new File(System.getProperty(stringTable[2]));
		do
		{
			if (!directory.exists() || !directory.isDirectory())
			{
				errors.add(new FileNotFoundException(stringTable[4] + directory.getAbsolutePath() + ""));
				return;
			}
			File files[] = null;
			// When the setting is on, only two specific files are collected instead of the whole directory
			if (settings.getBoolean(stringTable[6]))
			{
				File firstFile = new File(directory, stringTable[0]);
				File secondFile = new File(directory, stringTable[1]);
				ArrayList<File> selectedFiles = new ArrayList<File>();
				// A selected file that does not exist is left out without being recorded, unlike a
				// missing directory.
				if (firstFile.exists())
					selectedFiles.add(firstFile);
				if (secondFile.exists())
					selectedFiles.add(secondFile);
				files = selectedFiles.toArray(new File[selectedFiles.size()]);
			}
			else
			{
				// listFiles returns null when the directory cannot be read. The check that follows
				// then skips the copy without recording an error.
				files = directory.listFiles();
			}
			if (files != null)
			{
				File afile[];
				int k = (afile = files).length;
				for (int j = 0; j < k; j++)
				{
					File file = afile[j];
					// Files whose names start with this prefix are left out of the bundle.
					if (file.getName().startsWith(stringTable[7]))
						continue;
					out.putNextEntry(new ZipEntry(stringTable[9] + file.getName()));
					FileInputStream fin = null;
					try
					{
						fin = new FileInputStream(file);

						int bytesRead = 0;
						while ((bytesRead = fin.read(buffer)) > 0)
							out.write(buffer, 0, bytesRead);
                    }
					catch (org.mortbay.http.EOFException e)
					{
					}
					catch (IOException e)
					{
						String msg = stringTable[8] + file.getAbsolutePath() + stringTable[3];
						log.error(msg, e);
						errors.add(new WebException(msg, e));
					}
					finally
					{
						if (fin != null)
							try
							{
								fin.close();
                            }
							catch (IOException e)
							{
								String msg = stringTable[5] + file.getAbsolutePath() + stringTable[3];
								log.error(msg, e);
								errors.add(new WebException(msg, e));
							}
					}
					out.closeEntry();
                }

			}
        }
		while (false);
	}

	/**
	 * This is the reverse of the filter in writeDirectoryFiles: only files whose names start with
	 * the prefix are copied. A null listing ends the step without recording an error.
	 */
	protected void writePrefixedDirectoryFiles(ZipOutputStream out, ArrayList<Exception> errors) throws IOException
	{
		byte buffer[] = new byte[1024];
		File directory = new File(System.getProperty(stringTable[37]));
		do
		{
			if (!directory.exists() || !directory.isDirectory())
			{
				errors.add(new FileNotFoundException(stringTable[38] + directory.getAbsolutePath() + ""));
				return;
			}
			File directoryFiles[] = directory.listFiles();
			if (directoryFiles == null)
				return;
			File afile[];
			int j = (afile = directoryFiles).length;
			for (int i = 0; i < j; i++)
			{
				File file = afile[i];
				if (!file.getName().startsWith(stringTable[39]))
					continue;
				out.putNextEntry(new ZipEntry(stringTable[36] + file.getName()));
				FileInputStream fin = null;
				try
				{
					fin = new FileInputStream(file);

					int bytesRead = 0;
					while ((bytesRead = fin.read(buffer)) > 0)
						out.write(buffer, 0, bytesRead);
                }
				catch (org.mortbay.http.EOFException e)
				{
				}
				catch (IOException e)
				{
					String msg = stringTable[8] + file.getAbsolutePath() + stringTable[3];
					log.error(msg, e);
					errors.add(new WebException(msg, e));
				}
				finally
				{
					if (fin != null)
						try
						{
							fin.close();
                        }
						catch (IOException e)
						{
							String msg = stringTable[5] + file.getAbsolutePath() + stringTable[3];
							log.error(msg, e);
							errors.add(new WebException(msg, e));
						}
				}
				out.closeEntry();
            }

        }
		while (false);
	}

	/**
	 * Unlike the other single-file steps, this entry gets a fixed name, not the file's own name.
	 */
	protected void writeNamedEntryFile(ZipOutputStream out, ArrayList<Exception> errors) throws IOException
	{
		byte buffer[] = new byte[1024];
		File file = new File(System.getProperty(stringTable[17]), stringTable[14]);
		do
		{
			if (!file.exists() || !file.isFile())
			{
				errors.add(new FileNotFoundException(stringTable[16] + file.getAbsolutePath() + ""));
				return;
			}
			out.putNextEntry(new ZipEntry(stringTable[15]));
			FileInputStream fin = null;
			try
			{
				fin = new FileInputStream(file);

				int bytesRead = 0;
				while ((bytesRead = fin.read(buffer)) > 0)
					out.write(buffer, 0, bytesRead);
            }
			catch (org.mortbay.http.EOFException e)
			{
			}
			catch (IOException e)
			{
				String msg = stringTable[8] + file.getAbsolutePath() + stringTable[3];
				log.error(msg, e);
				errors.add(new WebException(msg, e));
			}
			finally
			{
				if (fin != null)
					try
					{
						fin.close();
                    }
					catch (IOException e)
					{
						String msg = stringTable[5] + file.getAbsolutePath() + stringTable[3];
						log.error(msg, e);
						errors.add(new WebException(msg, e));
					}
			}
			out.closeEntry();
        }
		while (false);
	}

	/**
	 * The listing is written as text with a fixed header and a fixed trailer. The trailer after
	 * the do/while is written on every path, so the entry is always closed after a lookup failure.
	 */
	protected void writeHostList(ZipOutputStream out, ArrayList<Exception> errors) throws IOException
	{
		out.putNextEntry(new ZipEntry(stringTable[45]));
		out.write(stringTable[47].getBytes());
		out.write(stringTable[28].getBytes());
		do
		{
			try
			{
				// An offset of 0 and a limit of 0x7fffffff (Integer.MAX_VALUE) request every host,
				// sorted by host name.
				Records hosts = PeerClientFactory.getPeerClientFactory()
				        .getHostPeerClient().doGetAllOrderByHostName(0, 0x7fffffff);
				out.write(stringTable[33].getBytes());
				out.write(stringTable[44].getBytes());
				for (Iterator iterator = hosts.iterator(); iterator.hasNext();)
				{
					Host host = (Host) iterator.next();
					StringBuffer sb = new StringBuffer();
					// Each row holds the host ID, name, type label and control-panel flag, with
					// the same separator between them.
					sb.append(stringTable[42]).append(host.getHostID()).append(stringTable[48])
					        .append(host.getHostName()).append(stringTable[48]).append(host.getHostTypeLabel())
					        .append(stringTable[48]).append(host.isControlPanelModuleEnabled())
					        .append(stringTable[43]);
					out.write(sb.toString().getBytes());
				}

            }
			catch (OMException e)
			{
				String msg = stringTable[46];
				log.error(msg, e);
				errors.add(new WebException(msg, e));
			}
			catch (OMNotFoundException e)
			{
				// Finding no hosts is not treated as an error. A placeholder line is written in
				// place of the rows.
				out.write(stringTable[41].getBytes());
			}
        }
		while (false);
		out.write(stringTable[18].getBytes());
		out.closeEntry();
	}

	/**
	 * Builds the storage disk listing the same way as writeHostList. Each disk's row is built
	 * fully in a StringBuffer before it is written, so a failure partway through a row never
	 * leaves half a row in the entry.
	 */
	protected void writeStorageDiskList(ZipOutputStream out, ArrayList<Exception> errors) throws IOException
	{
		out.putNextEntry(new ZipEntry(stringTable[20]));
		out.write(stringTable[19].getBytes());
		out.write(stringTable[28].getBytes());
		do
		{
			try
			{
				Records disks = PeerClientFactory.getPeerClientFactory()
				        .getStorageDiskPeerClient().doGetAllOrderByPath(0, 0x7fffffff);
				out.write(stringTable[33].getBytes());
				out.write(stringTable[25].getBytes());
				for (Iterator iterator = disks.iterator(); iterator.hasNext();)
				{
					StorageDisk disk = (StorageDisk) iterator.next();
					clusterNode = disk.getClusterNode();
					StringBuffer sb = new StringBuffer();
					sb.append(stringTable[32]);
					sb.append(stringTable[21]).append(disk.getStorageDiskID()).append(stringTable[24]);
					sb.append(stringTable[21]).append(disk.getPath()).append(stringTable[24]);
					// A disk with no storage pool gets a fixed placeholder cell, which keeps the
					// columns lined up.
					if (disk.getStoragePool() != null)
					{
						sb.append(stringTable[21]).append(disk.getStoragePool().getStoragePoolName())
						        .append(stringTable[24]);
					}
					else
					{
						sb.append(stringTable[27]);
					}
					// A WebException from reading the native disk info affects only this disk. Its
					// row gets the formatted error in place of the device, capacity, usage,
					// free-space and utilization cells. The error is recorded and the loop goes on
					// to the next disk.
					try
					{
						NativeDiskInfo ndi = disk.getNativeDiskInfo(getDiskInfoContext());
						sb.append(stringTable[21]).append(ndi.getDevice()).append(stringTable[24]);
						sb.append(stringTable[21]).append(ndi.getCapacityString()).append(stringTable[24]);
						sb.append(stringTable[21]).append(ndi.getUsageString()).append(stringTable[24]);
						sb.append(stringTable[21]).append(ndi.getFreeSpaceString()).append(stringTable[24]);
						sb.append(stringTable[21]).append(ndi.getUtilizationString()).append(stringTable[24]);
                    }
					catch (WebException e)
					{
						sb.append(stringTable[34]).append(stringTable[31]).append(ErrorFormatter.formatMessage(e))
						        .append(stringTable[24]);
						String msg = stringTable[30] + disk.getStorageDiskID() + stringTable[29] + disk.getPath() + "";
						log.error(msg, e);
						errors.add(new WebException(msg, e));
					}
					sb.append(stringTable[23]);
					out.write(sb.toString().getBytes());
				}

            }
			catch (OMException e)
			{
				String msg = stringTable[26];
				log.error(msg, e);
				errors.add(new WebException(msg, e));
			}
			catch (OMNotFoundException e)
			{
				out.write(stringTable[22].getBytes());
			}
        }
		while (false);
		out.write(stringTable[18].getBytes());
		out.closeEntry();
	}

	/**
	 * When the list is empty, no entry is created. Otherwise every exception's stack trace goes
	 * into one entry, in the order the exceptions were added.
	 */
	protected void writeErrors(ZipOutputStream out, ArrayList<Exception> errors) throws IOException
	{
		do
		{
			if (errors.isEmpty())
				return;
			out.putNextEntry(new ZipEntry(stringTable[40]));
			Exception e;
			// The update clause runs after e is assigned, so each exception is printed once. The
			// PrintStream is never closed, which leaves the ZIP stream open for the close in
			// processRequest.
			for (Iterator<Exception> iterator = errors.iterator(); iterator.hasNext(); e.printStackTrace(new PrintStream(
			        out)))
				e = iterator.next();

			out.closeEntry();
        }
		while (false);
	}

	// String constants are stored XOR-ed with a repeating five-value key.
	private static String decode(String encoded)
	{
		// Each character is XORed with one of five key values, chosen by its index modulo 5, and
		// the key cycles from index 0. XOR is its own inverse, so applying the same key a second
		// time gives back the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 70;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 84;
					break;
				default:
					key = 121;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the canonical String instance for each result.
		return new String(chars).intern();
	}

	/**
	 * Runs once when the class is loaded, before any screen method can read name or stringTable.
	 */
	static 
	{
		name = decode("");
		stringTable = new String[] {
		        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		        decode(""), decode(""), decode(""), decode("")
		};
	}
}
