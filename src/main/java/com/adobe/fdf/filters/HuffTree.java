/*
 * Builds a multi-level Huffman decoding table from per-symbol code lengths into three parallel
 * arrays: Exop holds an entry's type and extra value, Bits the number of code bits it consumes,
 * and Base its symbol, base value or subtable start. The constructor first checks the lengths,
 * then counts table slots so each array is allocated once. It sorts symbols by length and assigns
 * bit-reversed canonical codes in increasing length. Codes fill a root table of maxLook bits, and
 * longer codes go into linked subtables. Lengths the constructor does not accept leave the arrays
 * null.
 */
package com.adobe.fdf.filters;

@SuppressWarnings("unused")
class HuffTree {
    /**
     * Longest code length accepted; counts and the per-level arrays are sized from it.
     */
    static final int BMAX = 15;

    /**
     * Most symbols accepted; a larger n is refused, and v is sized to it.
     */
    static final int N_MAX = 288;

    /**
     * Exop, Bits and Base are indexed by the same slot and stay null when the constructor returns
     * early.
     */
    protected byte[] Exop = null;

    protected byte[] Bits = null;
    protected int[] Base = null;

    /**
     * The top three bits of an Exop byte give the entry type.
     */
    static final int EXOP_TYPE_MASK = 0xe0;

    static final int EXOP_UNIBYTE_LITERAL = 0x00;
    /**
     * A subtable link also has type bits zero, but its low bits carry the subtable width (at least
     * 1), so a whole zero byte means a literal.
     */
    static final int EXOP_SUBTREE = 0x00;

    static final int EXOP_LEN_DIST = 0x40;
    static final int EXOP_END_OF_BLOCK = 0x60;
    static final int EXOP_ILLEGAL_CODE = 0xc0;

    static final int EXOP_MULTIBYTE_LITERAL = 0xa0;
    /**
     * Bits indexed by the root table: codeTableNumBits clamped between the shortest and longest
     * code lengths present.
     */
    protected int maxLook;

    public HuffTree(int[] blockLengths, int n, int numSimpleCodes, short ExLen[], byte ExLval[], int codeTableNumBits) {

        int counts[] = new int[BMAX + 1];
        int nextCount[] = new int[BMAX];
        int v[] = new int[N_MAX];
        int xp[] = new int[BMAX + 1];

        Exop = null;
        Bits = null;
        Base = null;


        for (int i = 0; i <= BMAX; i++) {
            counts[i] = 0;
        }
        if (n < 0 || n > N_MAX || n > blockLengths.length) {
            return;
        }
        for (int i = 0; i < n; i++) {
            if (blockLengths[i] < 0 || blockLengths[i] > BMAX) {
                return;
            }
            counts[blockLengths[i]]++;
        }
        // All lengths zero means there are no codes, and the arrays stay null.
        if (counts[0] == n) {
            return;
        }
        int j;
        for (j = 1; j <= BMAX; j++) {
            if (counts[j] > 0) {
                break;
            }
        }
        int mTbl = j;
        int k;
        for (k = BMAX; k != 0; k--) {
            if (counts[k] > 0) {
                break;
            }
        }
        int mMax = k;
        maxLook = codeTableNumBits;
        if (maxLook < j) {
            maxLook = j;
        }
        if (maxLook > mMax) {
            maxLook = mMax;
        }
        int y;
        int i;
        // Kraft check: y counts the free codes at each length, doubling per length, and going
        // negative means more codes than fit. E.g. lengths {1,2,2,2}: y=2, minus one length-1 code
        // gives 1, doubling gives 2, and minus three length-2 codes below gives -1.
        for (y = 1 << j, i = j; i < mMax; i++, y <<= 1) {
            if ((y -= counts[i]) < 0) {
                return;
            }
        }
        if ((y -= counts[mMax]) < 0) {
            return;
        }
        // y is now the number of unused longest-length codes; more than the root table can index
        // is refused, otherwise they pad counts[mMax] so the fill loop writes illegal-code slots
        // for them.
        if ((1 << maxLook) < y) {
            return;
        }
        counts[mMax] += y;

        // Count the table entries needed over all lookup levels
        y = 0;
        int numTables = 1;
        int code_table_first_free_ptr = 0;
        int tableSize = 0;
        for (i = mTbl; i <= mMax; i++) {
            // Simulates, per length, how many tables of each width get opened, summing their slot
            // counts into tableSize so the arrays need no resizing.
            int levelBits = (i - 1) % maxLook + 1;
            int newTables = 0;
            y = 2 * y + counts[i];
            if (levelBits == maxLook) {
                newTables = numTables;
                numTables = (newTables << maxLook) - y;
                y = 0;
            } else if (maxLook < i || i == mMax) {
                newTables = y >> levelBits;
                numTables -= newTables;
                y -= newTables << levelBits;
            }
            tableSize += newTables << levelBits;
        }

        Exop = new byte[tableSize];
        Bits = new byte[tableSize];
        Base = new int[tableSize];

        // xp[i] becomes the first position in v for length i, e.g. counts[1]=1 and counts[2]=2
        // give xp[2]=1 and xp[3]=3.
        xp[0] = 0;
        xp[1] = 0;
        j = 0;
        for (i = 1; i < mMax; i++) {
            xp[i + 1] = (j += counts[i]);
        }

        // Sort the symbols by code length
        for (i = 0; i < n; i++) {
            if (blockLengths[i] != 0) {
                v[xp[blockLengths[i]]++] = i;
            }
        }

        // Symbols keep their numeric order within a length, and xp[mMax] has advanced only over
        // real symbols, so it excludes the padding added to counts[mMax].
        int symbolCount = xp[mMax];
        int code = 0;

        i = 0;

        // h is the current table level and w the code bits consumed before it; starting below zero
        // makes the first code open the root table. From here xp[h] holds the low code bits
        // leading to level h, and nextCount[h] its start slot.
        int h = -1;
        int w = -maxLook;
        nextCount[0] = 0;
        int hufft_start_ptr = 0;
        int z = 0;

        byte exop;
        byte be;

        for (k = mTbl; k <= mMax; k++) {
            for (int f = counts[k]; f-- > 0;) {
                while (k > w + maxLook) {

                    h++;
                    w += maxLook;

                    int limit;
                    limit = (limit = mMax - w) > maxLook ? maxLook : limit;

                    // Chooses the subtable width j: start from the k-w bits this code needs, and
                    // widen while the codes still to place at longer lengths would fill the extra
                    // slots, up to limit.
                    int f1 = (1 << (j = (k - w)));
                    if (f1 > f + 1) {
                        int f2 = f1 - (f + 1);
                        int sl = k;
                        if (j < limit) {
                            while (++j < limit) {
                                if ((f2 <<= 1) <= counts[++sl]) {
                                    break;
                                }
                                f2 -= counts[sl];
                            }
                        }
                    }
                    z = 1 << j;
                    hufft_start_ptr = code_table_first_free_ptr;
                    code_table_first_free_ptr += z;
                    nextCount[h] = hufft_start_ptr;
                    // The parent slot for the shared low bits becomes a link: the subtable width
                    // as Exop, maxLook as bits consumed and the subtable start as Base.
                    if (h > 0) {

                        xp[h] = code;

                        exop = (byte) j;

                        be = (byte) maxLook;

                        int index = nextCount[h - 1] + (code >> (w - maxLook));
                        Exop[index] = exop;
                        Bits[index] = be;
                        Base[index] = hufft_start_ptr;
                    }
                }
                byte ExOp;
                int BaseVal;
                int temp1, temp2;

                be = (byte) (k - w);

                // Slots past the real symbols come from the padding and are illegal codes. Simple
                // codes below 256 are literals, and the other simple codes end the block. Higher
                // symbols take ExLval and ExLen at symbol minus numSimpleCodes.
                if (i >= symbolCount) {
                    ExOp = (byte) EXOP_ILLEGAL_CODE;
                    BaseVal = 0;
                } else if (v[i] < numSimpleCodes) {
                    ExOp = (byte) (v[i] < 256 ? EXOP_UNIBYTE_LITERAL : EXOP_END_OF_BLOCK);
                    BaseVal = v[i++];
                } else {
                    ExOp = (byte) (EXOP_LEN_DIST + ExLval[temp1 = v[i++] - numSimpleCodes]);
                    BaseVal = ExLen[temp1];
                }

                // The code fixes only k-w of this table's index bits, so the entry is repeated at
                // every 1<<(k-w)-th slot to cover all values of the higher bits.
                temp1 = 1 << (k - w);
                temp2 = code >> w;
                while (temp2 < z) {
                    Exop[hufft_start_ptr + temp2] = ExOp;

                    Bits[hufft_start_ptr + temp2] = be;

                    Base[hufft_start_ptr + temp2] = BaseVal;
                    temp2 += temp1;
                }

                // Increments code in bit-reversed order over k bits: clear the run of set bits
                // from the top, then set the next one. With k=3, 100 becomes 010 and 110 becomes
                // 001.
                temp2 = 1 << (k - 1);
                while ((code & temp2) != 0) {
                    code ^= temp2;
                    temp2 >>= 1;
                }
                code ^= temp2;

                // Climbs back to the levels whose recorded prefix still matches the code's low
                // bits; level 0 has w=0 and always matches.
                while ((code & ((1 << w) - 1)) != xp[h]) {
                    h--;
                    w -= maxLook;
                }

            }
        }
    }
}
