/*
 * Keeps a growable set of bit flags in a long array, with a size that set, setRange and flip raise
 * to one past the highest bit they touch; reads past the array answer false.
 */
package com.dalralin.util;

import java.util.Arrays;

/** Bitmap over 64-bit words: bit i is bit (i & 63) of words[i >> 6]. Grows when a bit past its size is set. */
public class BitMap implements Cloneable {
	protected long[] words;
	private int bits;

	public BitMap() {
		this(0);
	}

	public BitMap(int bits) {
		this.words = new long[bytesFor(bits)];
		this.bits = bits;
	}

	/** Number of 64-bit words that hold the given number of bits (callers multiply by 8 for bytes). */
	public static int bytesFor(int bits) {
		// Rounds up to whole words: 1 to 64 bits need one word, 65 bits need two.
		return (bits + 63) >>> 6;
	}

	protected int wordIndex(long bit) {
		return (int) (bit >> 6);
	}

	public int size() {
		return bits;
	}

	public void resize(int size) {
		words = Arrays.copyOf(words, bytesFor(size));
		if (size < bits && (size & 63) != 0) {
			// Shrinking to a size that ends inside a word zeroes the cut-off high bits; size 70
			// keeps only the low 6 bits of word 1.
			words[words.length - 1] &= ~(-1L << (size & 63));
		}
		bits = size;
	}

	private void grow(int bit) {
		if (bit >= bits) {
			if (wordIndex(bit) >= words.length) {
				// Capacity at least doubles: setting bit 200 in a one-word map gives max(4, 2) = 4
				// words.
				words = Arrays.copyOf(words, Math.max(wordIndex(bit) + 1, words.length * 2));
			}
			bits = bit + 1;
		}
	}

	public boolean get(long bit) {
		int w = wordIndex(bit);
		// Java uses only the low six bits of a long shift distance, so the shift picks the place
		// within word w; bit >= 0 is tested before the array is read.
		return bit >= 0 && w < words.length && (words[w] & (1L << bit)) != 0;
	}

	public boolean get(int bit) {
		return get((long) bit);
	}

	public boolean isSet(long bit) {
		return get(bit);
	}

	public void set(int bit) {
		grow(bit);
		words[wordIndex(bit)] |= 1L << bit;
	}

	public void mark(int bit) {
		set(bit);
	}

	public void clear(int bit) {
		if (wordIndex(bit) < words.length) {
			words[wordIndex(bit)] &= ~(1L << bit);
		}
	}

	public void unmark(int bit) {
		clear(bit);
	}

	public void unmarkLong(int bit) {
		clear(bit);
	}

	public void clear() {
		Arrays.fill(words, 0L);
	}

	public void clearAll() {
		clear();
	}

	/** Sets bits from..to, both included. */
	public void setRange(int from, int to) {
		for (int i = from; i <= to; i++) {
			set(i);
		}
	}

	public void markRange(int from, int to) {
		setRange(from, to);
	}

	/** Flips bits from..to, both included. */
	public void flip(int from, int to) {
		for (int i = from; i <= to; i++) {
			grow(i);
			words[wordIndex(i)] ^= 1L << i;
		}
	}

	/** The size, then each run of set bits as "a-b", each followed by the separator. */
	public String format(String separator) {
		StringBuilder sb = new StringBuilder().append(bits).append(separator);
		// Scans the whole array, not just size, but bits past size stay zero; with bits 1, 2 and 4
		// set in a map of size 5 and ",", the text is "5,1-2,4-4,".
		for (int i = 0; i < words.length * 64; i++) {
			if (get(i)) {
				int start = i;
				while (get(i + 1)) {
					i++;
				}
				sb.append(start).append('-').append(i).append(separator);
			}
		}
		return sb.toString();
	}

	public String describe(String separator) {
		return format(separator);
	}

	public String toString(String separator) {
		return format(separator);
	}

	@Override
	public Object clone() {
		try {
			BitMap copy = (BitMap) super.clone();
			// Copies the array, so the clone and the original change independently.
			copy.words = words.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
