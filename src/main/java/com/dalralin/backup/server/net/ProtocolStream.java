/*
 * Collects outgoing protocol values in an in-memory buffer that sendBuffered hands to the socket
 * as one secure send, and reads values back from the payload of the last secure buffer the socket
 * delivered. Writers append fixed-size encodings built by BinaryIO, and readers take the same
 * sizes from the input stream that receive() installs, so reading before the first receive()
 * dereferences a null input. The output buffer is not emptied by a send, so callers reset it with
 * clearBuffer between messages. Encoding and stream failures are rethrown as ServerException.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.BinaryIO;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

// Buffers protocol values for one secure send and reads values from a received payload
public class ProtocolStream {
	/**
	 * Grows with every write until clearBuffer resets it; sendBuffered copies it but leaves it
	 * intact.
	 */
	protected ByteArrayOutputStream output;
	/**
	 * Replaced on each receive(), so values left unread in the previous payload are dropped.
	 */
	protected ByteArrayInputStream input;
	protected AgentSocket socket;

	// encoded string table
	private static final String[] strings = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	/**
	 * Each character is XORed with one of five keys chosen by its index modulo 5, and the result
	 * is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 86;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 4;
					break;
				default:
					key = 9;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ProtocolStream(AgentSocket socket) {
		this.socket = socket;
		output = new ByteArrayOutputStream();
	}

	public void writeLong(long val) throws ServerException {
		byte bytes[] = new byte[8];

		try {
			BinaryIO.putLong(bytes, 0, val);
			output.write(bytes);
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	/**
	 * Takes a long but stores it as four bytes through BinaryIO.putInt; any BinaryIO or stream
	 * failure becomes a ServerException.
	 */
	public void writeInt(long val) throws ServerException {
		byte bytes[] = new byte[4];

		try {
			BinaryIO.putInt(bytes, 0, val);
			output.write(bytes);
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	public void writeShort(int val) throws ServerException {
		byte bytes[] = new byte[2];

		try {
			BinaryIO.putShort(bytes, 0, val);
			output.write(bytes);
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	public void writeBoolean(boolean val) throws ServerException {
		byte bytes[] = new byte[1];

		try	{
			BinaryIO.putBoolean(bytes, 0, val);
			output.write(bytes);
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	/**
	 * The byte count goes first as a four-byte int, the layout readString expects, so a three-byte
	 * encoding adds 4 + 3 = 7 bytes to the buffer.
	 */
	public void writeString(String what) throws ServerException {
		try {
			writeInt(what.getBytes(strings[0]).length);
			write(what.getBytes(strings[0]));
		}
		catch (UnsupportedEncodingException e) {
			throw new ServerException(strings[1], e);
		}
	}

	/**
	 * Reads a four-byte value through readInt and hands it to the socket's handleMessage before
	 * returning it.
	 */
	public long relayLong() throws ServerException {
		long ret = readInt();
		socket.handleMessage(ret);
		return ret;
	}

	/**
	 * Reads a four-byte value and throws unless it equals vers; the error text carries both the
	 * expected and the actual value.
	 */
	public long expectInt(long vers) throws ServerException {
		long ret = readInt();

		if(vers != ret) {
			throw new ServerException(strings[3] + vers + strings[4] + ret + strings[2]);
		}

		return ret;
	}

	/**
	 * A mismatch equal to check raises the caller's message instead of the generic one: with vers
	 * 2 and check 0, reading 0 throws message, reading 5 throws the generic mismatch, and reading
	 * 2 returns 2.
	 */
	public long expectIntWithMessage(long vers, long check, String message) throws ServerException {
		long ret = readInt();

		if(vers != ret) {
			if(check == ret) {
				throw new ServerException(message);
			}
			
			throw new ServerException(strings[3] + vers + strings[4] + ret + strings[2]);
		}

		return ret;
	}

	/**
	 * Reads eight bytes from the current payload and decodes them with BinaryIO; an IOException
	 * becomes a ServerException carrying a fixed table message.
	 */
	public long readLong() throws ServerException {
		try {
			byte bytes[] = new byte[8];
			input.read(bytes);
			return BinaryIO.getLong(bytes, 0);
		}
		catch(UtilException e) {
			throw new ServerException(e);
		}
		catch (IOException e) {
			throw new ServerException(strings[5]);
		}
	}

	public long readInt() throws ServerException {
		try {
			byte bytes[] = new byte[4];
			input.read(bytes);
			return BinaryIO.getInt(bytes, 0);
		}
		catch(UtilException e) {
			throw new ServerException(e);
		}
		catch (IOException e) {
			throw new ServerException(strings[5]);
		}
	}

	public int readShort() throws ServerException {
		try {
			byte bytes[] = new byte[2];
			input.read(bytes);
			return BinaryIO.getShort(bytes, 0);
		}
		catch(UtilException e) {
			throw new ServerException(e);
		}
		catch (IOException e) {
			throw new ServerException(strings[5]);
		}
	}

	public boolean readBoolean() throws ServerException {
		try {
			byte bytes[] = new byte[1];
			input.read(bytes);

			return BinaryIO.getBoolean(bytes, 0);
		}
		catch(UtilException e) {
			throw new ServerException(e);
		}
		catch (IOException e) {
			throw new ServerException(strings[5]);
		}
	}

	public String readString() throws ServerException {
		long length = readInt();
		// Rejects a negative length or one larger than the bytes left before allocating, so a
		// prefix of 10 with only 6 bytes remaining throws instead of building a 10-byte array.
		if (length < 0 || length > input.available()) {
			throw new ServerException("Invalid string length: " + length);
		}
		byte data[] = new byte[(int) length];
		readFully(data);

		try {
			return new String(data, strings[6]);
		}
		catch (UnsupportedEncodingException e) {
			throw new ServerException(strings[1], e);
		}
	}

	public void readFully(byte b[]) throws ServerException {
		try	{
			input.read(b);
		}
		catch (IOException e) {
			throw new ServerException(strings[5]);
		}
	}

	/**
	 * Appends raw bytes with no length prefix, so the reader must already know how many to take.
	 */
	public void write(byte b[], int offset, int length) {
		output.write(b, offset, length);
	}

	public void write(byte b[]) {
		write(b, 0, b.length);
	}

	public void sendBuffered() throws ServerException {
		// The whole buffer goes out as one secure send; output is not reset here.
		byte b[] = output.toByteArray();
		socket.sendSecure(b, 0, b.length);
	}

	public void receive() throws ServerException, CryptoException {
		// Waits for this command code before reading, and the new input spans only the buffer's
		// position to its limit.
		socket.expectCommand(3790071285L);
		ByteBuffer data = socket.readSecureBuffer();
		input = new ByteArrayInputStream(data.array(), data.position(), data.remaining());
	}

	public void clearBuffer() {
		output.reset();
	}

	/**
	 * Counts the bytes still unread in the current payload.
	 */
	public int available() {
		return input.available();
	
	}
	
	public int bufferedSize() {
		return output.size();
	}
}
