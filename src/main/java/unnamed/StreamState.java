package unnamed;

/**
 * The state of one deflate (RFC 1951) compression in a zlib (RFC 1950)
 * wrapper: LZ77 matching over a sliding window, coded in blocks with the fixed
 * Huffman codes.  Input is taken from the stream with BufferedStream.read(),
 * compressed bytes wait in the pending buffer (window) until
 * BufferedStream.drainOutput() moves them to the stream's output.
 */
final class StreamState {
	// return codes, as zlib
	private static final int OK = 0;
	private static final int STREAM_END = 1;
	private static final int STREAM_ERROR = -2;
	private static final int DATA_ERROR = -3;
	private static final int BUF_ERROR = -5;

	// flush modes
	private static final int NO_FLUSH = 0;
	private static final int FINISH = 4;

	private static final int INIT_STATE = 42;
	private static final int BUSY_STATE = 113;
	private static final int FINISH_STATE = 666;

	// results of one compress() run
	private static final int NEED_MORE = 0;
	private static final int BLOCK_DONE = 1;
	private static final int FINISH_STARTED = 2;
	private static final int FINISH_DONE = 3;

	private static final int MIN_MATCH = 3;
	private static final int MAX_MATCH = 258;
	private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
	private static final int MAX_CHAIN = 128;
	private static final int MAX_INSERT = 16;
	private static final int NICE_MATCH = 128;

	private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13,
			15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163,
			195, 227, 258 };
	private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
			1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
	private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25,
			33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073,
			4097, 6145, 8193, 12289, 16385, 24577 };
	private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4,
			4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };

	private final BufferedStream strm;

	/** Pending compressed bytes, waiting to be drained to the output. */
	byte[] window;
	/** Index of the next pending byte to drain. */
	int outputStart;
	/** Number of pending bytes. */
	int outputCount;
	/** 1 when the input goes into the zlib checksum, 0 for raw deflate. */
	int checksumMode;

	private int status;
	private int lastFlush;
	private int levelFlags;

	// sliding window of input, twice the window size
	private byte[] history;
	private int windowBits;
	private int windowSize;
	private int windowMask;
	private int maxDist;
	private int[] prev;
	private int[] head;
	private int insHash;
	private int hashSize;
	private int hashMask;
	private int hashShift;

	private int strStart;
	private int lookahead;
	private int matchStart;
	private int matchLength;

	// symbols of the current block: literal (dist 0) or length - 3 and distance
	private int[] symLength;
	private int[] symDist;
	private int symCount;

	private int bitBuf;
	private int bitCount;

	StreamState(BufferedStream strm) {
		this.strm = strm;
	}

	/**
	 * Starts a compression: level -1 is the default level, bits is the
	 * base-two logarithm of the window size (negative for raw deflate without
	 * the zlib header and checksum), memLevel sizes the hash table and the
	 * block.
	 */
	final int init(int level, int bits, int memLevel) {
		int wrap = 1;
		if (level == -1)
			level = 6;
		if (bits < 0) {
			wrap = 0;
			bits = -bits;
		}
		if (memLevel < 1 || memLevel > 9 || bits < 8 || bits > 15 || level < 0
				|| level > 9)
			return STREAM_ERROR;
		if (bits == 8)
			bits = 9;

		checksumMode = wrap;
		windowBits = bits;
		windowSize = 1 << bits;
		windowMask = windowSize - 1;
		maxDist = windowSize - MIN_LOOKAHEAD;
		int hashBits = memLevel + 7;
		hashSize = 1 << hashBits;
		hashMask = hashSize - 1;
		hashShift = (hashBits + MIN_MATCH - 1) / MIN_MATCH;

		history = new byte[windowSize * 2];
		prev = new int[windowSize];
		head = new int[hashSize];

		int blockSize = 1 << (memLevel + 6);
		symLength = new int[blockSize];
		symDist = new int[blockSize];
		// a symbol takes at most 31 bits; room for the block ends, a sync
		// marker and the trailer
		window = new byte[blockSize * 4 + 16];

		if (level < 2)
			levelFlags = 0;
		else if (level < 6)
			levelFlags = 1;
		else if (level == 6)
			levelFlags = 2;
		else
			levelFlags = 3;

		strm.bytesRead = strm.bytesWritten = 0;
		outputStart = 0;
		outputCount = 0;
		status = INIT_STATE;
		lastFlush = NO_FLUSH;
		strm.checksum.reset();

		strStart = 0;
		lookahead = 0;
		matchLength = 0;
		insHash = 0;
		symCount = 0;
		bitBuf = 0;
		bitCount = 0;
		return OK;
	}

	final int end() {
		history = null;
		prev = null;
		head = null;
		symLength = null;
		symDist = null;
		window = null;
		return status == BUSY_STATE ? DATA_ERROR : OK;
	}

	final int available(int flush) {
		return process(flush);
	}

	/**
	 * Compresses as much input as possible and drains the pending output,
	 * stopping when the input is used up or the output is full.  flush 0
	 * keeps data back for better compression, 4 finishes the stream, other
	 * values end the current block and byte-align the output (sync flush).
	 */
	final int process(int flush) {
		if (flush > FINISH || flush < 0)
			return STREAM_ERROR;
		if (strm.outputBuf == null
				|| (strm.inputBuf == null && strm.inputAvail != 0)
				|| (status == FINISH_STATE && flush != FINISH))
			return STREAM_ERROR;
		if (strm.outputAvail == 0)
			return BUF_ERROR;

		int oldFlush = lastFlush;
		lastFlush = flush;

		if (status == INIT_STATE) {
			if (checksumMode != 0) {
				int header = (8 + ((windowBits - 8) << 4)) << 8;
				header |= levelFlags << 6;
				header += 31 - (header % 31);
				putShortMSB(header);
			}
			status = BUSY_STATE;
		}

		if (outputCount != 0) {
			strm.drainOutput();
			if (strm.outputAvail == 0) {
				// make sure a repeated flush call is not taken for no progress
				lastFlush = -1;
				return OK;
			}
		} else if (strm.inputAvail == 0 && flush <= oldFlush
				&& flush != FINISH) {
			return BUF_ERROR;
		}

		if (status == FINISH_STATE && strm.inputAvail != 0)
			return BUF_ERROR;

		if (strm.inputAvail != 0 || lookahead != 0
				|| (flush != NO_FLUSH && status != FINISH_STATE)) {
			int state = compress(flush);
			if (state == FINISH_STARTED || state == FINISH_DONE)
				status = FINISH_STATE;
			if (state == NEED_MORE || state == FINISH_STARTED) {
				if (strm.outputAvail == 0)
					lastFlush = -1;
				return OK;
			}
			if (state == BLOCK_DONE) {
				// empty stored block: ends the data on a byte boundary
				putBits(0, 3);
				alignBits();
				putByte(0);
				putByte(0);
				putByte(0xff);
				putByte(0xff);
				strm.drainOutput();
				if (strm.outputAvail == 0) {
					lastFlush = -1;
					return OK;
				}
			}
		}

		if (flush != FINISH)
			return OK;
		if (checksumMode <= 0)
			return STREAM_END;

		long adler = strm.checksum.getValue();
		putShortMSB((int) (adler >>> 16));
		putShortMSB((int) adler);
		strm.drainOutput();

		// the trailer is written only once
		checksumMode = -1;
		return outputCount != 0 ? OK : STREAM_END;
	}

	private int compress(int flush) {
		for (;;) {
			if (lookahead < MIN_LOOKAHEAD) {
				fillWindow();
				if (lookahead < MIN_LOOKAHEAD && flush == NO_FLUSH)
					return NEED_MORE;
				if (lookahead == 0)
					break;
			}

			int hashHead = 0;
			if (lookahead >= MIN_MATCH)
				hashHead = insertString(strStart);

			if (hashHead != 0 && strStart - hashHead <= maxDist)
				matchLength = longestMatch(hashHead);

			boolean blockFull;
			if (matchLength >= MIN_MATCH) {
				blockFull = tally(strStart - matchStart, matchLength - MIN_MATCH);
				lookahead -= matchLength;
				if (matchLength <= MAX_INSERT && lookahead >= MIN_MATCH) {
					matchLength--;
					do {
						strStart++;
						insertString(strStart);
					} while (--matchLength != 0);
					strStart++;
				} else {
					strStart += matchLength;
					matchLength = 0;
					insHash = history[strStart] & 0xff;
					insHash = ((insHash << hashShift) ^ (history[strStart + 1] & 0xff))
							& hashMask;
				}
			} else {
				blockFull = tally(0, history[strStart] & 0xff);
				lookahead--;
				strStart++;
			}

			if (blockFull) {
				flushBlock(false);
				if (strm.outputAvail == 0)
					return NEED_MORE;
			}
		}

		if (flush == FINISH) {
			flushBlock(true);
			return strm.outputAvail == 0 ? FINISH_STARTED : FINISH_DONE;
		}
		if (symCount != 0) {
			flushBlock(false);
			if (strm.outputAvail == 0)
				return NEED_MORE;
		}
		return BLOCK_DONE;
	}

	/** Reads input into the window, sliding it when the upper half is reached. */
	private void fillWindow() {
		do {
			int more = history.length - lookahead - strStart;

			if (strStart >= windowSize + maxDist) {
				System.arraycopy(history, windowSize, history, 0, windowSize);
				matchStart -= windowSize;
				strStart -= windowSize;
				for (int n = 0; n < hashSize; n++) {
					int m = head[n];
					head[n] = m >= windowSize ? m - windowSize : 0;
				}
				for (int n = 0; n < windowSize; n++) {
					int m = prev[n];
					prev[n] = m >= windowSize ? m - windowSize : 0;
				}
				more += windowSize;
			}

			if (strm.inputAvail == 0)
				return;

			lookahead += strm.read(history, strStart + lookahead, more);

			if (lookahead >= MIN_MATCH) {
				insHash = history[strStart] & 0xff;
				insHash = ((insHash << hashShift) ^ (history[strStart + 1] & 0xff))
						& hashMask;
			}
		} while (lookahead < MIN_LOOKAHEAD && strm.inputAvail != 0);
	}

	/** Enters the string at pos in the hash chains; returns the previous one. */
	private int insertString(int pos) {
		insHash = ((insHash << hashShift) ^ (history[pos + MIN_MATCH - 1] & 0xff))
				& hashMask;
		int hashHead = head[insHash];
		prev[pos & windowMask] = hashHead;
		head[insHash] = pos;
		return hashHead;
	}

	/** Follows the hash chain from curMatch for the longest match at strStart. */
	private int longestMatch(int curMatch) {
		int chain = MAX_CHAIN;
		int best = MIN_MATCH - 1;
		int limit = strStart > maxDist ? strStart - maxDist : 0;
		int maxLen = lookahead < MAX_MATCH ? lookahead : MAX_MATCH;

		do {
			int len = 0;
			while (len < maxLen
					&& history[curMatch + len] == history[strStart + len])
				len++;
			if (len > best) {
				matchStart = curMatch;
				best = len;
				if (len >= NICE_MATCH || len >= maxLen)
					break;
			}
		} while ((curMatch = prev[curMatch & windowMask]) > limit
				&& --chain != 0);

		return best;
	}

	/** Adds a symbol to the block; returns true when the block is full. */
	private boolean tally(int dist, int lengthOrLiteral) {
		symDist[symCount] = dist;
		symLength[symCount] = lengthOrLiteral;
		symCount++;
		return symCount == symDist.length;
	}

	/** Writes the block of the symbols so far with the fixed codes. */
	private void flushBlock(boolean last) {
		putBits((1 << 1) | (last ? 1 : 0), 3);
		for (int i = 0; i < symCount; i++) {
			int dist = symDist[i];
			if (dist == 0) {
				putLiteralCode(symLength[i]);
			} else {
				int length = symLength[i] + MIN_MATCH;
				int code = LENGTH_BASE.length - 1;
				while (LENGTH_BASE[code] > length)
					code--;
				putLiteralCode(257 + code);
				if (LENGTH_EXTRA[code] != 0)
					putBits(length - LENGTH_BASE[code], LENGTH_EXTRA[code]);

				code = DIST_BASE.length - 1;
				while (DIST_BASE[code] > dist)
					code--;
				putBits(reverse(code, 5), 5);
				if (DIST_EXTRA[code] != 0)
					putBits(dist - DIST_BASE[code], DIST_EXTRA[code]);
			}
		}
		putLiteralCode(256);
		symCount = 0;
		if (last)
			alignBits();
		strm.drainOutput();
	}

	private void putLiteralCode(int value) {
		if (value < 144)
			putBits(reverse(0x30 + value, 8), 8);
		else if (value < 256)
			putBits(reverse(0x190 + value - 144, 9), 9);
		else if (value < 280)
			putBits(reverse(value - 256, 7), 7);
		else
			putBits(reverse(0xc0 + value - 280, 8), 8);
	}

	private static int reverse(int code, int length) {
		int result = 0;
		while (length-- > 0) {
			result = (result << 1) | (code & 1);
			code >>>= 1;
		}
		return result;
	}

	private void putBits(int value, int length) {
		bitBuf |= value << bitCount;
		bitCount += length;
		while (bitCount >= 8) {
			putByte(bitBuf);
			bitBuf >>>= 8;
			bitCount -= 8;
		}
	}

	private void alignBits() {
		if (bitCount > 0)
			putByte(bitBuf);
		bitBuf = 0;
		bitCount = 0;
	}

	private void putShortMSB(int b) {
		putByte(b >> 8);
		putByte(b);
	}

	private void putByte(int b) {
		window[outputStart + outputCount++] = (byte) b;
	}
}
