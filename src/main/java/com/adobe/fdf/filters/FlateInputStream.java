package com.adobe.fdf.filters;

import java.io.InputStream;

/**
 * This class implements <I>Flate</I> stream decompression.
 */
public class FlateInputStream extends DecodeInputStream
{

	private boolean isInit;

	/**
	 * Constructs a new Flate filter, specifying the input stream to wrap, and sizes for buffers.
	 *
	 * @param source The InputStream to wrap.
	 * @param inBuf The size of the decoder input buffer.
	 * @param outBuf The size of the decoder output buffer.
	 * @param initparams The filter parameters, if any.
	 */
	public FlateInputStream(InputStream source, int inBuf, int outBuf, FilterParams initparams) {
		super(source, inBuf, outBuf, 0, initparams);
		initInput();
	}

	/**
	 * Constructs a new Flate filter, specifying the input stream to wrap.
	 *
	 * @param input The InputStream to wrap.
	 * @param initparams The filter parameters, if any.
	 */
	public FlateInputStream(InputStream input, FilterParams initparams) {
		super(input, 0, initparams);
		initInput();
	}


	/**
	 * Constructs a new Flate filter, specifying the input stream to wrap.
	 *
	 * @param input The InputStream to wrap.
	 */
	public FlateInputStream(InputStream input) {
		this(input, null);
	}

	private void initInput() {
		isInit = false;
	}

	/**
	 * Fills the output buffer with 0 or more decoded bytes, if any. When returning,
	 * it is guaranteed that the output buffer is filled, a pending exception is
	 * present, or the end of stream has been reached.
	 */
	public void fill() {
		// The zlib header is read on the first fill, so constructing the filter never reads from
		// the source.
		if (!isInit) {
			inflateInit();
			isInit = true;
		}

		inflate_blocks();
	}

	private int rawBits;
	private int rawBitsLeft;

	private int GetBits(int n) { // get bits, n <= 16
		// Each new byte is placed above the bits already held, so the stream is read least
		// significant bit first. At most n+7 bits are held, which is 23 for n = 16, so the int
		// cannot overflow.
		for (; n > rawBitsLeft && !pendingEOF && pendingException == null; rawBits |= (inBuf[inPos++] & 255) << rawBitsLeft, rawBitsLeft += 8)
		{
			if (inCount <= inPos) {
				if (!fillInputBuffer()) {
					pendingException = new FilterDataFormatException("Flate: missing EOF");
					break;
				}
			}
		}

		// When input runs out, fewer bits are returned than were asked for, and the missing high
		// bits read as zero.
		if (n > rawBitsLeft) {
			n = rawBitsLeft;
		}
		return rawBits & ((1 << (n)) - 1);
	}

	private void DumpBits(int n) {
		if (n > rawBitsLeft) {
			// Bits may be discarded before they have been fetched. This loads them first and drops
			// only what actually arrived.
			GetBits(n);
			if (n > rawBitsLeft) {
				n = rawBitsLeft;
			}
		}
		rawBits >>>= n;
		rawBitsLeft -= n;
	}

	private void DumpBitsToByte() {
		// Drops the leftover bits of a partial byte so the next read is byte aligned. With 13 bits
		// held, 5 are dropped and 8 remain.
		DumpBits(rawBitsLeft & 7);
	}

	private boolean streamError;
	private boolean localEOF;

	private boolean AtEOF() {
		// localEOF is set only after the checksum has been read or the header has been rejected.
		return localEOF && rawBitsLeft == 0;
	}

	// Adler-32 checksum
	private static final int Adler_BASE = 65521; /* largest prime smaller than 65536 */
	private int adler_s1, adler_s2; /* ZLIB's Adler-32 sums */

	private void Adler32(int b) {
		// Both sums stay below Adler_BASE, so after one addition each is less than twice the base
		// and a single subtraction reduces it.
		adler_s1 = adler_s1 + (b & 255);
		if (adler_s1 >= Adler_BASE) {
			adler_s1 -= Adler_BASE;
		}
		adler_s2 += adler_s1;
		if (adler_s2 >= Adler_BASE) {
			adler_s2 -= Adler_BASE;
		}
	}

	private void checkAdler() {
		DumpBitsToByte();
		// The checksum follows the last block on a byte boundary, most significant byte first,
		// with s2 before s1. Bytes 0x12 0x34 give storedS2 = 0x1234. Each byte is read on its own
		// because the bit buffer is least significant bit first.
		int storedS2 = GetBits(8) << 8;
		DumpBits(8);
		storedS2 += GetBits(8);
		DumpBits(8);
		int storedS1 = GetBits(8) << 8;
		DumpBits(8);
		storedS1 += GetBits(8);
		DumpBits(8);
		if ((storedS1 != adler_s1) || (storedS2 != adler_s2)) {
			streamError = true;
			blockMode = BAD;
		}
		// The stream is marked ended whether or not the checksum matched.
		localEOF = true;
	}

	/***********************************************************************************************
	 * State maintained across calls to inflate_blocks
	 */
	private static final byte[] border = { // Order of the bit length code
	// lengths
	16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

	// Copy lengths for literal/length codes 257..287
	private static final short[] cplens = {
	3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
	35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0 };

	// Extra bits for literal/length codes 257..287
	private static final byte[] cplext = {
	0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
	3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, -128, -128 };

	// Copy offsets for distance codes 0..29
	private static final short[] cpdist = {
	1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537,
	2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };

	// Extra bits for distance codes 0..29
	private static final byte[] cpdext = {
	0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
	7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };

	private static final int TYPE = 0; /* get type bits (3) */
	private static final int LENS = 1; /* get lengths for stored */
	private static final int STORED = 2; /* processing stored block */
	private static final int TABLE = 3; /* get table lengths */
	private static final int BTREE = 4; /* get bit lengths tree for a dynamic block */
	private static final int DTREE = 5; /* get length, distance trees for a dynamic block */
	private static final int CODES = 6; /* processing fixed or dynamic block */
	private static final int COPY = 7; /* output copied bytes */
	private static final int DONE = 8; /* finished last block, done */
	private static final int BAD = 9; /* got a data error--stuck here */
	private static final int FINAL = 10; /* checksum read, stream finished */

	private int blockMode; /* current inflate_block mode */

	private int blockIndex, copyLen, copyOffset;
	private HuffTree blockLengthTree, fixedLengthTree; /* literal/length tree */
	private HuffTree blockDistTree, fixedDistTree; /* distance tree */
	private boolean lastBlock;

	/**********************************************************************************
	 * Each block in the compressed stream starts with a 3 bit header: the first bit is 1
	 * for the final block, the next two bits give the block type: 0 = stored (data starts
	 * on the next byte boundary), 1 = fixed Huffman codes, 2 = dynamic Huffman codes,
	 * 3 = invalid.
	 *********************************************************************************/

	void inflate_blocks() {
		// Each pass handles one byte or one symbol, so any mode can stop when the output buffer is
		// full and resume from the saved fields on the next fill.
		while (outCount < outBuf.length && !pendingEOF && pendingException == null) {
			int value, tl, tdl, ml, md;

			switch (blockMode) {
				case TYPE: {
					value = GetBits(3);
					DumpBits(3);

					if ((value & 1) != 0) {
						// Once set, lastBlock stays true until inflateInit runs.
						lastBlock = (value & 1) != 0 || AtEOF();
					}
					switch (value >> 1) {
						case 0: // stored
							// Stored data starts on the next byte boundary, so the rest of the
							// current byte is discarded.
							DumpBitsToByte();
							blockMode = LENS;
							break;

						case 1: // fixed

							if (fixedLengthTree == null) {
								// These are the fixed Deflate code lengths. The fixed trees are
								// built once and kept until FINAL clears them.
								int[] bl = new int[288];
								for (int i = 0; i <= 143; i++) {
									bl[i] = 8;
								}
								for (int i = 144; i <= 255; i++) {
									bl[i] = 9;
								}
								for (int i = 256; i <= 279; i++) {
									bl[i] = 7;
								}
								for (int i = 280; i <= 287; i++) {
									bl[i] = 8;
								}

								fixedLengthTree = new HuffTree(bl, 288, 257, cplens, cplext, 9);
							}

							if (fixedDistTree == null) {
								int[] bl = new int[31];
								for (int i = 0; i < 31; i++) {
									bl[i] = 5;
								}

								fixedDistTree = new HuffTree(bl, 30, 0, cpdist, cpdext, 6);
							}

							blockLengthTree = fixedLengthTree;
							blockDistTree = fixedDistTree;
							blockMode = CODES;
							break;

						case 2: // dynamic
							blockMode = TABLE;
							break;

						case 3:
							blockMode = BAD;
							break;
					}
					break;
				}

				case LENS: {
					copyLen = GetBits(16);
					DumpBits(16);

					// NLEN must be the ones' complement of LEN: LEN 5 (0x0005) needs NLEN 0xFFFA.
					if (GetBits(16) != (~copyLen & 65535)) {
						blockMode = BAD;
						break;
					}
					DumpBits(16);

					// A zero-length stored block goes straight to the next header, or to the
					// checksum if it was the last block.
					blockMode = copyLen > 0 ? STORED : lastBlock ? DONE : TYPE;
					break;
				}

				case STORED: {
					value = GetBits(8);
					DumpBits(8);

					copyLen--;
					if (AtEOF()) {
						lastBlock = true;
						copyLen = 0;
					}

					outBuf[outCount++] = window[windex] = (byte) value;
					Adler32(value);
					windex = (windex + 1) & wmask;

					blockMode = copyLen > 0 ? STORED : lastBlock ? DONE : TYPE;
					break;
				}

				case TABLE: {
					// The block sends 257..288 literal/length codes, 1..32 distance codes and
					// 4..19 code length codes. More than 30 distance codes is rejected.
					tl = 257 + GetBits(5);
					DumpBits(5);

					tdl = 1 + GetBits(5);
					DumpBits(5);

					ml = 4 + GetBits(4);
					DumpBits(4);

					if (tl > 288 || tdl > 30) {
						blockMode = BAD;
						break;
					}

					md = tl + tdl;
					if (md < 19) {
						md = 19;
					}
					int[] bl = new int[md];

					int[] bll = new int[19];
					for (int i = 0; i < 19; i++) {
						bll[i] = 0;
					}

					// Code length code lengths arrive in border order, and codes that are not sent
					// keep length 0.
					for (int i = 0; i < ml; i++) {
						bll[border[i]] = GetBits(3);
						DumpBits(3);
					}
					HuffTree tt = new HuffTree(bll, 19, 19, null, null, 7);

					int i = 0;
					lengths:
					while (i < md) {
						int index_base = 0;

						value = tt.maxLook;

						// The low 4 bits of an entry give how many bits to look at next. The walk
						// stops on an entry with any of the top three bits set, or on zero. For
						// this tree only zero is accepted, and index_base then holds the symbol.
						while ((value & HuffTree.EXOP_TYPE_MASK) == HuffTree.EXOP_SUBTREE && value != 0) {
							int index_next = GetBits(value & 0xf);
							DumpBits(tt.Bits[index_base + index_next]);
							value = tt.Exop[index_base + index_next];
							index_base = tt.Base[index_base + index_next];
						}

						if (value != 0) {
							blockMode = BAD;
							break;
						}
						ml = index_base;

						if (ml < 16) {
							bl[i++] = ml;
							continue;
						}

						// repeat codes: number of extra bits and base repeat count
						int rbits;
						int rbase;
						switch (ml) {
							case 16:
								rbits = 2;
								rbase = 3;
								break;
							case 17:
								rbits = 3;
								rbase = 3;
								break;
							case 18:
								rbits = 7;
								rbase = 11;
								break;
							default:
								blockMode = BAD;
								break lengths;
						}

						int j = rbase + (i + GetBits(rbits));
						DumpBits(rbits);

						// Code 16 repeats the previous length 3..6 times, 17 writes 3..10 zeros
						// and 18 writes 11..138 zeros, so code 18 with extra bits 127 gives 138
						// zeros. A repeat that runs past md, or a 16 with no earlier length, is
						// rejected.
						if (j > md || (ml == 16 && i == 0)) {
							blockMode = BAD;
							break;
						}
						if (ml == 16) {
							for (; i < j; i++) {
								bl[i] = bl[i - 1];
							}
						} else {
							while (i < j) {
								bl[i++] = 0;
							}
						}
					}
					if (blockMode == BAD) {
						break;
					}

					// The first tl lengths belong to literal/length codes and the next tdl to
					// distances. The distance lengths are moved to the front so bl can be reused.
					blockLengthTree = new HuffTree(bl, tl, 257, cplens, cplext, 9);

					for (int j = 0; j < tdl; j++) {
						bl[j] = bl[tl + j];
					}

					blockDistTree = new HuffTree(bl, tdl, 0, cpdist, cpdext, 6);

					if (blockLengthTree.Bits == null || blockDistTree.Bits == null) {
						blockMode = BAD;
						break;
					}

					// Falling through is safe because this pass has written nothing, so the output
					// buffer still has room.
					blockMode = CODES;
					// fall into "CODES"
				}

				case CODES: {
					// decode one literal/length symbol
					int index_base = 0;

					value = blockLengthTree.maxLook;
					while ((value & HuffTree.EXOP_TYPE_MASK) == HuffTree.EXOP_SUBTREE && value != 0) {
						int index_next = GetBits(value & 0xf);
						DumpBits(blockLengthTree.Bits[index_base + index_next]);
						value = blockLengthTree.Exop[index_base + index_next];
						index_base = blockLengthTree.Base[index_base + index_next];
					}

					// After the walk, the type in the top three bits is a literal in index_base, a
					// length or the end of block. Anything else is rejected.
					switch (value & HuffTree.EXOP_TYPE_MASK) {
						case HuffTree.EXOP_UNIBYTE_LITERAL:
							outBuf[outCount++] = window[windex] = (byte) index_base;
							Adler32(index_base);
							windex = (windex + 1) & wmask;
							break;

						case HuffTree.EXOP_LEN_DIST: {
							// index_base holds the base length, and the low 4 bits of value give
							// the number of extra bits added to it.
							copyLen = index_base + GetBits(value & 0xf);
							DumpBits(value & 0xf);

							index_base = 0;
							value = blockDistTree.maxLook;

							while ((value & HuffTree.EXOP_TYPE_MASK) == HuffTree.EXOP_SUBTREE && value != 0) {
								int index_next = GetBits(value & 0xf);
								DumpBits(blockDistTree.Bits[index_base + index_next]);
								value = blockDistTree.Exop[index_base + index_next];
								index_base = blockDistTree.Base[index_base + index_next];
							}

							// The distance walk must end on a distance entry, whose index_base is the
							// base offset.
							if ((value & HuffTree.EXOP_TYPE_MASK) != HuffTree.EXOP_LEN_DIST) {
								blockMode = BAD;
								break;
							}

							copyOffset = index_base + GetBits(value & 0xf);
							DumpBits(value & 0xf);
							blockMode = COPY;
							break;
						}

						case HuffTree.EXOP_END_OF_BLOCK:
							// Per-block trees are dropped, while the fixed trees stay cached in
							// the fixed fields.
							blockLengthTree = blockDistTree = null;
							blockMode = lastBlock ? DONE : TYPE;
							break;

						default:
							blockLengthTree = blockDistTree = null;
							blockMode = BAD;
							break;
					}

					break;
				}

				case COPY: {
					// strings can overlap, so copy one byte at a time
					value = window[(windex - copyOffset) & wmask] & 255;
					outBuf[outCount++] = window[windex] = (byte) value;
					Adler32(value);
					windex = (windex + 1) & wmask;
					if (--copyLen <= 0) {
						blockMode = CODES;
					}

					break;
				}

				case DONE: // gets cksum
					// FINAL is set first so the next pass ends the stream. A checksum mismatch
					// turns the mode back to BAD, which reports the error and sets FINAL.
					blockMode = FINAL;
					checkAdler();
					break;

				default: // BAD
					streamError = true;
					blockMode = FINAL;
					// Only the first exception is kept, so an earlier missing-input error is not
					// replaced.
					if (pendingException == null) {
						pendingException = new FilterDataFormatException("Flate: bad input stream");
					}

					return;

				case FINAL: {
					blockLengthTree = null;
					blockDistTree = null;
					fixedLengthTree = null;
					fixedDistTree = null;

					pendingEOF = true;
					return;
				}
			}
		}
	}

	private void inflateInit() {
		localEOF = false;
		streamError = false;
		rawBitsLeft = 0;
		rawBits = 0;

		blockLengthTree = null;
		fixedLengthTree = null;
		blockDistTree = null;
		fixedDistTree = null;

		// First header byte: compression method in low 4 bits (must be 8), window size in high 4 bits.
		int cmf = GetBits(8);
		DumpBits(8);

		// Second header byte is zlib check bits in low 5 bits and Preset dict in 6th bit
		int flg = GetBits(8);
		DumpBits(8);

		// The two header bytes, read as a big-endian number, must be a multiple of 31; 0x78 0x9C
		// gives 30876 = 31 * 996. The method must be 8, and a preset dictionary is rejected.
		if (localEOF || ((cmf << 8) + flg) % 31 != 0 || (cmf & 0x0F) != 8 || (flg & 32) != 0) {
			localEOF = true;
			streamError = true;
			blockMode = BAD;
			lastBlock = true;

			return;
		}

		// Adler-32 starts with s1 = 1 and s2 = 0.
		adler_s1 = 1;
		adler_s2 = 0;
		// The high 4 bits of the first header byte plus 8 give the window size in bits: 0x78 gives
		// 15, which is a 32768-byte window with wmask 0x7FFF.
		wbits = (cmf >> 4) + 8;
		wmask = (1 << wbits) - 1;
		window = new byte[wmask + 1]; // create circular history buffer
		windex = 0;

		blockMode = TYPE; // initialize block_state machine
		lastBlock = false;
	}

	private int wbits; /* log2(window size) */
	private int wmask;
	private byte[] window; /* circular history buffer */
	private int windex;
}
