/*
 * Holds an index address made of a level, a page number and a slot, and converts it to and from a
 * 6-byte big-endian form: one byte for the level, three bytes for the page number and two bytes
 * for the slot. A value of -1 in all three fields means the address is unset. validate and isValid
 * only enforce upper limits on each field. The public static flags field is shared process-wide
 * and is read by IndexFile.save.
 */
package com.dalralin.backup.server.filelayer.chain;

import com.dalralin.backup.server.filelayer.FileLayerException;

public class PageAddress {
	private static final String[] MESSAGES = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")
	};
	
	public static final int MAX_LEVEL = 255;
	private static final int PAGE_MASK = 16777215;
	public static final int MAX_PAGE_NUMBER = 999999;
	public static final int PAGE_NUMBER_LIMIT = 1000000;
	public static final int MAX_SLOT = 65535;
	public static final int ENCODED_LENGTH = 6;
	public int level;
	public long pageNumber;
	public int slot;
	/**
	 * Shared by every instance and by IndexFile.save; changing it alters how save treats a pending
	 * header.
	 */
	public static int flags;

	/** Decodes a string stored with a rotating XOR cipher. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 58;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 37;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 115;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public PageAddress() {
		this.reset();
	}

	public PageAddress(int level, int pageNumber, int slot)
			throws FileLayerException {
		this.level = level;
		this.pageNumber = pageNumber;
		this.slot = slot;
		validate();
	}

	/**
	 * Fills each field with the largest value its encoded width can hold and does not call
	 * validate.
	 */
	public static PageAddress maxValue() throws FileLayerException {
		PageAddress pr = new PageAddress();

		pr.level = 255;
		pr.pageNumber = 16777215L;
		pr.slot = 65535;
		return pr;
	}

	public void reset()
	{
		this.level = -1;
		this.pageNumber = -1L;
		this.slot = -1;
	}

	public void copyTo(PageAddress other)
	{
		other.slot = this.slot;
		other.level = this.level;
		other.pageNumber = this.pageNumber;
	}

	/**
	 * Compares all three fields, so two unset addresses are the same.
	 */
	public boolean isSameAs(PageAddress r2)
	{
		if (r2.level != this.level)
			return false;
		if (r2.pageNumber != this.pageNumber)
			return false;
		if (r2.slot != this.slot)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(MESSAGES[10])
				.append(this.level);
		sb.append(MESSAGES[12])
				.append(this.pageNumber);
		sb.append(MESSAGES[11])
				.append(this.slot);
		sb.append("");

		return sb.toString();
	}

	/**
	 * Decodes big-endian bytes and then validates, e.g. 01 00 01 02 00 05 gives level 1, page 258
	 * and slot 5.
	 */
	public void readFrom(byte[] rawr) throws FileLayerException {
		if (rawr.length < 6) {
			throw new FileLayerException(MESSAGES[9] + 
					new Integer(6).toString() + MESSAGES[0]);
		}

		this.level = (0xFF & rawr[0]);
		this.pageNumber = (((0xFF & rawr[1]) << 16 | (0xFF & rawr[2]) << 8 | 0xFF & rawr[3]) & 0xFFFFFF);

		this.slot = ((0xFF & rawr[4]) << 8 | 0xFF & rawr[5]);

		validate();
	}

	/**
	 * Writes without validating; each field is masked to its byte width, so out-of-range values
	 * lose their high bits.
	 */
	public void writeTo(byte[] rawr) throws FileLayerException {
		if (rawr.length < 6) {
			throw new FileLayerException(MESSAGES[1] + 
					new Integer(6).toString() + MESSAGES[0]);
		}

		rawr[0] = ((byte)(this.level & 0xFF));
		rawr[1] = ((byte)(int)(this.pageNumber >> 16 & 0xFF));
		rawr[2] = ((byte)(int)(this.pageNumber >> 8 & 0xFF));
		rawr[3] = ((byte)(int)(this.pageNumber & 0xFF));

		rawr[4] = ((byte)(this.slot >> 8 & 0xFF));
		rawr[5] = ((byte)(this.slot & 0xFF));
	}

	/**
	 * Only upper bounds are checked, so the -1 values set by reset pass.
	 */
	public void validate() throws FileLayerException {
		if (this.level > 255) {
			throw new FileLayerException(MESSAGES[6] + 
					new Integer(this.level).toString() + MESSAGES[4] + 
					new Integer(255).toString() + MESSAGES[5]);
		}

		if (this.pageNumber > 999999L) {
			throw new FileLayerException(MESSAGES[3] + 
					new Long(this.pageNumber).toString() + MESSAGES[8] + 
					new Integer(999999).toString() + MESSAGES[5]);
		}

		if (this.slot > 65535){
			throw new FileLayerException(MESSAGES[2] + 
					new Integer(this.slot).toString() + MESSAGES[7] + 
					new Integer(65535).toString() + MESSAGES[5]);
		}
	}

	/**
	 * Applies the same limits as validate but returns false instead of throwing.
	 */
	public boolean isValid()
	{
		if (this.level > 255) {
			return false;
		}

		if (this.pageNumber > 999999L) {
			return false;
		}

		if (this.slot > 65535) {
			return false;
		}

		return true;
	}

	/**
	 * Unlike validate, this also rejects negative levels.
	 */
	public static boolean isValidLevel(int level) {
		return (level >= 0) && (level <= 255);
	}

	public static void checkLevel(int level) throws FileLayerException {
		if (!isValidLevel(level))
			throw new FileLayerException(MESSAGES[6] + 
					new Integer(level).toString() + MESSAGES[4] + 
					new Integer(255).toString() + MESSAGES[5]);
	}
}
