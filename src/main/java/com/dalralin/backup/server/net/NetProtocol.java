/*
 * Holds the shared numeric codes of the client-server protocol, together with static checks on
 * mode, level and key values. The mode checks accept only code0 and code1. checkModeMatches also
 * requires that any nonzero mode come with a CipherKey reporting that same mode. The is* methods
 * give boolean answers by calling the check* methods and catching their exception. Error messages
 * come from stringTable, which the static initializer at the end of the class fills before any
 * method can be called.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.CipherKey;

/**
 * Protocol constants used by the client-server communication protocol.
 */
public abstract class NetProtocol {

	/**
	 * These codes are long rather than int because every value here is above Integer.MAX_VALUE
	 * (2147483647), so each literal needs the L suffix; each constant's value is the number
	 * spelled in its name.
	 */
	public static final long	code3790071280	= 3790071280L;
	public static final long	code3790071281	= 3790071281L;

	public static final long	code3790071283	= 3790071283L;
	public static final long	code3790071284	= 3790071284L;
	public static final long	code3790071285	= 3790071285L;

	public static final long	code3790071286	= 3790071286L;
	public static final long	code3790071287	= 3790071287L;
	public static final long	code3790071288	= 3790071288L;

	public static final long	code3790071289	= 3790071289L;
	public static final long	code3790071290	= 3790071290L;
	public static final long	code3790071294	= 3790071294L;
	public static final long	code3790071295	= 3790071295L;
	public static final long	code3790071296	= 3790071296L;
	public static final long	code3790071297	= 3790071297L;
	public static final long	code3790071298	= 3790071298L;
	public static final long	code3790071299	= 3790071299L;
	public static final long	code3790071300	= 3790071300L;
	public static final long	code3790071301	= 3790071301L;

	public static final long	code3790071302	= 3790071302L;
	public static final long	code3790071303	= 3790071303L;

	public static final long	code3790071304	= 3790071304L;
	public static final long	code3790071305	= 3790071305L;

	public static final long	code3790071306	= 3790071306L;
	public static final long	code3790071307	= 3790071307L;
	public static final long	code3790071308	= 3790071308L;
	public static final long	code3790071309	= 3790071309L;
	public static final long	code3790071310	= 3790071310L;
	public static final long	code3790071311	= 3790071311L;

	public static final long	code3790071312	= 3790071312L;
	public static final long	code3790071313	= 3790071313L;

	public static final long	code3790071358	= 3790071358L;
	public static final long	code3790071359	= 3790071359L;

	public static final long	code3790071534	= 3790071534L;
	public static final long	code3790071535	= 3790071535L;

	public static final long	code3790071536	= 3790071536L;
	public static final long	code3790071537	= 3790071537L;

	public static final long	code3790071538	= 3790071538L;
	public static final long	code3790071539	= 3790071539L;

	public static final long	code3790071540	= 3790071540L;

	public static final long	code3790072046	= 3790072046L;
	public static final long	code3790072047	= 3790072047L;
	public static final long	code3790072048	= 3790072048L;
	public static final long	code3790072049	= 3790072049L;
	public static final long	code3790072050	= 3790072050L;
	public static final long	code3790072051	= 3790072051L;
	public static final long	code3790072052	= 3790072052L;
	public static final long	code3790072053	= 3790072053L;

	public static final long	code3790072126	= 3790072126L;
	public static final long	code3790072127	= 3790072127L;
	public static final long	code3790072128	= 3790072128L;
	public static final long	code3790072129	= 3790072129L;
	public static final long	code3790072130	= 3790072130L;
	public static final long	code3790072131	= 3790072131L;
	public static final long	code3790072132	= 3790072132L;

	public static final long	code3790071678	= 3790071678L;
	public static final long	code3790071679	= 3790071679L;
	public static final long	code3790071695	= 3790071695L;
	public static final long	code3790071681	= 3790071681L;

	public static final long	code3790072558	= 3790072558L;
	public static final long	code3790072559	= 3790072559L;
	public static final long	code3790072560	= 3790072560L;
	public static final long	code3790072561	= 3790072561L;

	public static final long	code3790072814	= 3790072814L;

	public static final long	code3790073070	= 3790073070L;
	public static final long	code3790073071	= 3790073071L;
	public static final long	code3790073072	= 3790073072L;
	public static final long	code3790073073	= 3790073073L;

	public static final long	code3790073058	= 3790073058L;
	public static final long	code3790073059	= 3790073059L;
	public static final long	code3790073060	= 3790073060L;

	public static final long	code3790073086	= 3790073086L;
	public static final long	code3790073087	= 3790073087L;

	public static final long	code3790072832	= 3790072832L;
	public static final long	code3790072833	= 3790072833L;
	public static final long	code3790072834	= 3790072834L;
	public static final long	code3790072835	= 3790072835L;
	public static final long	code3790072836	= 3790072836L;

	public static final long	code3790073326	= 3790073326L;
	public static final long	code3790073327	= 3790073327L;
	public static final long	code3790073328	= 3790073328L;
	public static final long	code3790073329	= 3790073329L;
	public static final long	code3790073330	= 3790073330L;
	public static final long	code3790073331	= 3790073331L;
	public static final long	code3790073332	= 3790073332L;
	public static final long	code3790073333	= 3790073333L;
	public static final long	code3790073334	= 3790073334L;
	public static final long	code3790073335	= 3790073335L;
	public static final long	code3790073336	= 3790073336L;
	public static final long	code3790073337	= 3790073337L;

	public static final long	code3790073582	= 3790073582L;
	public static final long	code3790073583	= 3790073583L;
	public static final long	code3790073584	= 3790073584L;
	public static final long	code3790073585	= 3790073585L;

	public static final long	code3790073838	= 3790073838L;
	public static final long	code3790073839	= 3790073839L;
	public static final long	code3790073840	= 3790073840L;
	public static final long	code3790073841	= 3790073841L;

	public static final long	code3790074094	= 3790074094L;

	public static final long	code3790074350	= 3790074350L;
	public static final long	code3790074351	= 3790074351L;
	public static final long	code3790074352	= 3790074352L;
	public static final long	code3790074353	= 3790074353L;

	public static final long	code3790074453	= 3790074453L;
	public static final long	code3790074454	= 3790074454L;

	/**
	 * The leading zeros make 001 and 000 octal literals, which still equal 1 and 0; as
	 * compile-time constants they can serve as the case labels in checkBinaryMode.
	 */
	public static final int		code1			= 001;
	public static final int		code0			= 000;

	/**
	 * 0x10020 is 65568 in decimal, and both of these constants hold that same value.
	 */
	public static final int		code65568a		= 0x10020;
	public static final int		code65568b		= 0x10020;

	/**
	 * Validates the mode. Throws an {@link InvalidArgumentException} if the mode is not {@link #code0 code0} and not
	 * {@link #code1 code1}.
	 */
	public static void checkBinaryMode (int mode) throws InvalidArgumentException {
		// Only 0 and 1 fall through to break; any other int, negatives included, reaches default
		// and throws with the message at stringTable[4], the same message checkLevel uses.
		switch (mode) {
			case code0:
			case code1:
				break;
			default:
				throw new InvalidArgumentException( stringTable[4]);
		}
	}

	/**
	 * Indicates if the input variable gets validated and accepted by {@link #checkBinaryMode(int)}.
	 */
	public static boolean isBinaryMode (int mode) {
		// Gives the same answer as isValidBinaryMode, but through the exception, so changing the
		// set checkBinaryMode accepts changes this method too, while isValidBinaryMode keeps its
		// own comparison.
		try {
			checkBinaryMode( mode);
			return true;
		} catch (InvalidArgumentException iae) {
			return false;
		}
	}

	/**
	 * Checks the input variable. Throws an {@link InvalidArgumentException} if the level is not a value between 1 and 9
	 * inclusive.
	 */
	public static void checkLevel (int level) throws InvalidArgumentException {
		// Both bounds are inclusive: 1 and 9 pass, while 0 and 10 throw.
		if ( (level < 1) || (level > 9))
			throw new InvalidArgumentException( stringTable[4]);
	}

	/**
	 * Indicates if the input variable gets validated and accepted by {@link #checkLevel(int)}.
	 */
	public static boolean isValidLevel (int level) {
		// Returns false for exactly the levels checkLevel rejects; for example, 0 gives false and
		// 5 gives true.
		try {
			checkLevel( level);
			return true;
		} catch (InvalidArgumentException iae) {
			return false;
		}
	}

	/**
	 * Checks that the given mode matches the given key. Throws {@link InvalidArgumentException} if neither
	 * {@link #code0 code0} nor {@link #code1 code1} are specified as mode. For a mode other than {@link #code0 code0}, throws
	 * {@link InvalidArgumentException} if no key is specified or if the mode of the key differs from the given mode.
	 * 
	 * @param mode
	 *            Protocol mode, is either {@link #code0 code0} or {@link #code1 code1}.
	 * @param key
	 *            Key for which to check mode.
	 */
	public static void checkModeMatches (int mode, CipherKey key) throws InvalidArgumentException {
		// The mode range is checked before the key, so an invalid mode paired with a null key
		// reports stringTable[1] rather than the null-key message.
		if ( (mode != code0) && (mode != code1))
			throw new InvalidArgumentException( stringTable[1]);
		// For mode code0 the key is never read, so a null key or a key of any mode is accepted.
		if (mode != code0) {
			// With mode code1 a key is required, and a null key throws here before getMode() could
			// be called on it.
			if (key == null)
				throw new InvalidArgumentException( stringTable[2]);
			// Example: mode 1 with a key whose getMode() returns 0 throws, and the message places
			// the requested mode 1 between stringTable[0] and stringTable[3].
			if (key.getMode() != mode)
				throw new InvalidArgumentException( stringTable[0] + mode + stringTable[3]);
		}
	}

	/**
	 * @param mode
	 *            The mode to check.
	 * @return Indicates whether the given mode is {@link #code0 code0} or {@link #code1 code1}.
	 */
	public static boolean isValidBinaryMode (int mode) {
		// A plain comparison that throws nothing and accepts the same two values as
		// checkBinaryMode.
		return ( (mode == code1) || (mode == code0));
	}

	/**
	 * Assigned once by the static block below; static initializers run in textual order and finish
	 * before any method above can be called from outside, so every method sees the filled table.
	 */
	private static final String[]	stringTable;
	static {
		// decode the string table
		final String[] encoded = { "", "", "", "", "" };
		// The temporary array is filled completely before it is published to the final field.
		final String[] stringTableTemp = new String[ encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] ch = encoded[ index].toCharArray();
			for (int pos = 0; pos < ch.length; pos++) {
				int xorKey;
				// The key for each character repeats every five positions, so characters 0 and 5
				// share a key, as do 1 and 6, and so on.
				switch (pos % 5) {
					case 0: xorKey = 13; break;
					case 1: xorKey = 1; break;
					case 2: xorKey = 33; break;
					case 3: xorKey = 32; break;
					default: xorKey = 42; break;
				}
				// XOR with a given key undoes itself, so this step turns each stored character
				// back into its text character and keeps the result within the 16-bit char range.
				ch[ pos] = (char) (ch[ pos] ^ xorKey);
			}
			// intern returns the pooled canonical instance of each decoded string.
			stringTableTemp[ index] = new String( ch).intern();
		}
		stringTable = stringTableTemp;
	}

}
