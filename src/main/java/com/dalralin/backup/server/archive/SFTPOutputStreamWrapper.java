/*
 * Provides an SFTP upload as the destination stream for an archive, configured through the setters
 * with host, port, credentials, remote path and a filename template. open() expands the template
 * with sourceDate, connects a JSch session with the password and one configuration entry, opens a
 * channel, and returns a stream that puts to the remote path joined with the expanded name.
 * Closing that stream disconnects the channel and then the session. setSourceDate has to run
 * before open() for the date to reach the name; until then the formatter receives null.
 */
package com.dalralin.backup.server.archive;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.util.Date;

public class SFTPOutputStreamWrapper implements DestinationOutputStreamWrapper {
	/**
	 * Filename template, expanded by FilenameTemplateUtil with sourceDate on every call to open(),
	 * so opens with different dates yield different remote names.
	 */
	protected String sftpArchiveName;
	protected String sftpRemoteHost;
	protected Integer sftpRemotePort;
	protected String sftpUsername;
	protected String sftpPassword;
	/**
	 * Concatenated directly in front of the expanded archive name to form the put target.
	 */
	protected String sftpRemotePath;
	
	/**
	 * Stays null until setSourceDate is called.
	 */
	protected Date sourceDate=null; 
	
	// encoded string constants, decoded when the class is loaded
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };
	
	public String getSftpArchiveName() {
		return sftpArchiveName;
	}
	public void setSftpArchiveName(String sftpArchiveName) {
		this.sftpArchiveName = sftpArchiveName;
	}
	public String getSftpRemoteHost() {
		return sftpRemoteHost;
	}
	public void setSftpRemoteHost(String sftpRemoteHost) {
		this.sftpRemoteHost = sftpRemoteHost;
	}
	public Integer getSftpRemotePort() {
		return sftpRemotePort;
	}
	public void setSftpRemotePort(Integer sftpRemotePort) {
		this.sftpRemotePort = sftpRemotePort;
	}
	public String getSftpUsername() {
		return sftpUsername;
	}
	public void setSftpUsername(String sftpUsername) {
		this.sftpUsername = sftpUsername;
	}
	public String getSftpPassword() {
		return sftpPassword;
	}
	public void setSftpPassword(String sftpPassword) {
		this.sftpPassword = sftpPassword;
	}
	public String getSftpRemotePath() {
		return sftpRemotePath;
	}
	public void setSftpRemotePath(String sftpRemotePath) {
		this.sftpRemotePath = sftpRemotePath;
	}
	@Override
	public void setSourceDate(Date sourceDate){
		this.sourceDate=sourceDate;
	}
	
	/**
	 * Each call creates its own JSch instance and session, so every returned stream owns a
	 * separate connection that is released only when the caller closes it.
	 */
	@Override
	public OutputStream open() throws ServerException {
		JSch jsch = new JSch();
		OutputStream os;
		String o_archiveName = FilenameTemplateUtil.format(sftpArchiveName, sourceDate);
		Session session = null;
		try {
			// Order matters here: the password and configuration entry are set before connect(),
			// and the channel is opened and connected only after the session is up.
			session = jsch.getSession(sftpUsername, sftpRemoteHost,sftpRemotePort);
			session.setPassword(sftpPassword);
			session.setConfig(STRINGS[3], STRINGS[2]);
			session.connect();
			Channel channel = session.openChannel(STRINGS[0]);
			channel.connect();

			// The lambda needs an effectively final reference, and session is reassigned from null
			// inside the try, so it is copied here.
			final Session openSession = session;
			// the upload ends with the stream: its channel and session go with it
			os = new UploadOutputStream(ChannelSftp.class.cast(channel).put(sftpRemotePath+ "" + o_archiveName), () -> {
				channel.disconnect();
				openSession.disconnect();
			});

		} catch (JSchException e) {
			// getSession itself can throw before any session exists, hence the null check;
			// otherwise the partly opened session is disconnected before the error is wrapped.
			if (session != null) session.disconnect();
			throw new ServerException(STRINGS[1], e);
		} catch (SftpException e) {
			// An SftpException in this block can only come from put, which runs after the session
			// connected, so session is non-null here.
			session.disconnect();
			throw new ServerException(STRINGS[1], e);
		}

		return os;
	}

	// XORs each character with a repeating five-value mask
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask depends only on the position modulo 5; for example index 7 falls in case 2
			// and uses 44.
			switch (i % 5) {
			case 0:
				mask = 21;
				break;
			case 1:
				mask = 46;
				break;
			case 2:
				mask = 44;
				break;
			case 3:
				mask = 78;
				break;
			default:
				mask = 109;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
