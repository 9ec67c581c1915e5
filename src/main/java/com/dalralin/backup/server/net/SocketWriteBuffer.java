/*
 * Collects outgoing bytes in a fixed-size array and sends them in chunks of at most bufferSize
 * bytes, flushing on its own whenever the array fills. Depending on streamed, a flush either
 * copies the chunk into the ProtocolStream and sends it as one secure message, or writes it
 * straight through the socket's writeBuffer. The typed writers encode values with BinaryIO and use
 * the same write path, so one value can be split across two chunks. A partly filled last chunk
 * stays in the array until flush is called.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.BinaryIO;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class SocketWriteBuffer {

	private static Logger logger = Logger.getLogger(SocketWriteBuffer.class.getName());
	private boolean streamed;
	private int bufferSize;
	private byte buffer[];
	/**
	 * Wraps the same array that flush copies from, so each put fills the bytes that will be sent.
	 */
	private ByteBuffer byteBuffer;
	/**
	 * Counts the filled bytes and also sets the limit that flush sends up to.
	 */
	private int bytesWritten;

	private AgentSocket socket;
	private ProtocolStream protocolStream;
	private int flushCount;

	// encoded string table
	private static final String[] strings = {
		decode(""),
		decode("")
	};

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 36;
					break;
				case 1:
					key = 9;
					break;
				case 2:
					key = 84;
					break;
				case 3:
					key = 29;
					break;
				default:
					key = 81;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public SocketWriteBuffer(AgentSocket socket, int bufferSize, boolean streamed, ProtocolStream pstream) {
		this.socket = socket;
		this.streamed = streamed;
		this.bufferSize = bufferSize;
		this.protocolStream = pstream;
		buffer = new byte[this.bufferSize];
		byteBuffer = ByteBuffer.wrap(buffer);
		bytesWritten = 0;
		flushCount = 0;
	}

	public void flush() throws ServerException {
		if (logger.isDebugEnabled()) logger.debug(strings[1]);
		
		// change buffer limit temporarily so only the written bytes are sent
		int limit = byteBuffer.limit();
		byteBuffer.limit(bytesWritten);

		// Returning to position 0 makes the send cover bytes 0 through bytesWritten.
		byteBuffer.rewind();

		if (streamed) {
			if (logger.isDebugEnabled()) logger.debug(strings[0]);
			// Emptying the stream first matters because sendBuffered does not reset it, so an
			// earlier chunk would be sent again.
			protocolStream.clearBuffer();
			protocolStream.write(buffer, 0, bytesWritten);

			protocolStream.sendBuffered();

			if(AgentSocket.debugMode)
				socket.writeBuffer(byteBuffer);
		}
		else {
			socket.writeBuffer(byteBuffer);
		}

		// Resetting position and count makes the next put start at the front of the array.
		byteBuffer.rewind();
		bytesWritten = 0;

		// restore limit
		byteBuffer.limit(limit);

		// Counts flushes modulo 20, but only when the socket reports support for this version.
		if(socket.supportsVersion(65540L)) {
			flushCount++;
			if(flushCount==20) {
				flushCount=0;
			}
		}
	}

	public void write(byte bytes[], int offset, int length) throws ServerException {
		boolean debugging = AgentSocket.debugMode;
		
		// Example: with bufferSize 8 and 6 bytes held, write(b, 0, 4) sees 10 > 8, puts 2 bytes,
		// moves offset to 2 and flushes; then 0 + 4 - 2 = 2 fits, and the last 2 bytes go in.
		while(bytesWritten + length - offset > bufferSize) {
			byteBuffer.put(bytes, offset, bufferSize - bytesWritten);
			offset += bufferSize - bytesWritten;
			bytesWritten += bufferSize - bytesWritten;

			flush();

			// In debug mode the loop stops after a single flush.
			if(debugging)
				break;
		}
		byteBuffer.put(bytes, offset, length - offset);

		bytesWritten += length - offset;
		offset += length -offset;

		// Flushing at exactly full means the next write always begins with an empty array.
		if (bytesWritten == bufferSize) {
			flush();
		}
	}

	public void write(byte bytes[]) throws ServerException {
		write(bytes, 0, bytes.length);
	}

	/**
	 * Each typed writer encodes into a small array with BinaryIO and sends it through write, so
	 * the value takes part in chunking like any other bytes.
	 */
	public void writeShort(int val) throws ServerException {
		byte bytes[] = new byte[2];

		try	{
			BinaryIO.putShort(bytes, 0, val);
		}
		catch(UtilException e) {
			throw new ServerException(e);
		}

		write(bytes);
	}

	public void writeInt(long val) throws ServerException {
		byte bytes[] = new byte[4];
		try	{
			BinaryIO.putInt(bytes, 0, val);
		}
		catch(UtilException e) {
			throw new ServerException(e);
		}
		write(bytes);
	}

	public void writeLong(long val) throws ServerException {
		byte bytes[] = new byte[8];
		try	{
			BinaryIO.putLong(bytes, 0, val);
		}
		catch(UtilException e) {
			throw new ServerException(e);
		}
		write(bytes);
	}
}
