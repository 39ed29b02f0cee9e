/*
 * LZW coder for 8-bit data with 9- to 12-bit codes, running in one of two modes fixed by the
 * constructor: get decodes from an LZWInputStream, and put encodes to an OutputStream. Both modes
 * share the string table lzwEntry, the code-width state and the bit buffer codeWord, which packs
 * codes most significant bit first. Encoding looks up the current string plus the next byte in a
 * hash table and emits a code whenever the string cannot grow. Decoding rebuilds the same table
 * one code behind. A clear code resets the table, and put(-1) ends the stream.
 */
package com.adobe.fdf.filters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class LZWEngine {
    private static final int LZWMAXCODE = 0x1000, LZWMINCODELEN = 9, LZWMAXCODELEN = 12;
    /**
     * 8191 is prime, so probing with a step of lastCode+1 (at most 4096) visits every slot before
     * repeating.
     */
    private static final int HASHTABSIZE = 8191;

    private boolean reading;
    
    private LZWInputStream rdr;
    private OutputStream wtr;
    
    private long totalOut;
    
    /**
     * With 1 the width grows one entry before the power of two, with 0 exactly at it (see
     * codeMaskChange).
     */
    private int earlyChange;
    
    private int codeSize;
    private int wordSize;
    private int clearCode;
    private int stopCode;
    private int nextCode;
    private int lastCode;
    
    /**
     * codeMask keeps the low wordSize bits, and the width grows when nextCode reaches
     * codeMaskChange. sendCode and sendLength hold a decoded string only partly copied out;
     * sendCode equal to stopCode marks the end.
     */
    private int sendCode, sendLength, residualBits, codeMask, codeMaskChange, codeWord; 
    /**
     * Each entry packs the prefix code in bits 20-31 (0xfff for single bytes), the string length
     * in bits 8-19 and the last byte in bits 0-7, so a string is read backwards by following
     * prefixes.
     */
    private int[] lzwEntry;
    private short[] hashTab;

    private LZWEngine(boolean b) {
        reading = b;
        earlyChange = 1;
        residualBits = 0;
        codeWord = 0;
        lzwEntry = new int[LZWMAXCODE+1];
        // Slots hold codes, with 0 meaning empty; no entry code is 0, since new entries start at
        // 258.
        hashTab = new short[0x2000];
        this.LZWInit(LZWMAXCODELEN-4);
    }
    
    public LZWEngine(InputStream source) {
        this(true);
        // The cast fails unless source is an LZWInputStream, whose read1, read2 and read3 the
        // decoder calls.
        rdr = (LZWInputStream) source;
    }
    
    public LZWEngine(OutputStream destination) {
        this(false);
        wtr = destination;
    }
    
    /**
     * LZWInit derives codeMaskChange from earlyChange too, so the setting survives clear codes.
     */
    protected void setEarlyChange(int early) {
        earlyChange = early;
        codeMaskChange = codeMask + 1 - earlyChange;
    }
    
    private void LZWInit(int initialSize) {
        codeSize = initialSize;
        wordSize = codeSize + 1;
        
        codeMask = (1 << wordSize) - 1;
        codeMaskChange = codeMask + 1 - earlyChange;
        // With initialSize 8: clear is 256, stop 257, the first new entry 258, and codes start at
        // 9 bits.
        clearCode = 1 << codeSize;
        stopCode = clearCode + 1;
        nextCode = clearCode + 2;
        lastCode = -1;
        sendCode = -1;
        
        for (int i=0; i < nextCode; i++) {
            // For i below 256 this gives 0xFFF00100 + i: prefix 0xfff, length 1, byte i.
            lzwEntry[i] = -1048320 + i;
        }
        
        // Zeroes the first 32 slots, then each copy doubles the zeroed run until all 8192 are
        // cleared.
        for (int i = 0; i < 0x20; i++) {
            hashTab[i] = 0;
        }
        
        System.arraycopy(hashTab, 0x00, hashTab, 0x020, 0x020);
        System.arraycopy(hashTab, 0x00, hashTab, 0x040, 0x040);
        System.arraycopy(hashTab, 0x00, hashTab, 0x080, 0x080);
        System.arraycopy(hashTab, 0x00, hashTab, 0x100, 0x100);
        System.arraycopy(hashTab, 0x00, hashTab, 0x200, 0x200);
        System.arraycopy(hashTab, 0x00, hashTab, 0x400, 0x400);
        System.arraycopy(hashTab, 0x00, hashTab, 0x800, 0x800);
        System.arraycopy(hashTab, 0x00, hashTab, 0x1000, 0x1000);
    }
    
    private int LZWSearchTable(int currentByte) {
        // Hashes the pair (lastCode, currentByte) and probes until an entry with the same byte and
        // prefix or an empty slot is found. On a miss the empty slot is claimed for nextCode, the
        // entry the caller adds next.
        int signature = (currentByte << 5), index;

        signature = signature+lastCode+1;
        while (signature>=HASHTABSIZE)
            signature -= HASHTABSIZE;
        while ((index = hashTab[signature]) != 0) {
            if ((lzwEntry[index]&0x00ff) == currentByte) 
                if ((lzwEntry[index]>>>20) == lastCode) {
                    return index;
                }
            signature = signature+lastCode+1;
            while (signature>=HASHTABSIZE)
                signature -= HASHTABSIZE;
        }
        hashTab[signature] = (short)nextCode;
        return -1;
    }
    
    private void LZWAddTable(int currentByte) {
        // The new entry's length field is lastCode's plus 0x100, i.e. one byte longer.
        lzwEntry[nextCode]=(lastCode<<20)+(lzwEntry[lastCode]&0xfff00)+0x100+currentByte;
        // The decoder adds each entry one code later than the encoder, so it counts nextCode
        // before the width check and the encoder after; both then switch width at the same code in
        // the stream.
        if (reading) 
            nextCode++;
        if (nextCode==codeMaskChange) {
            if (++wordSize>LZWMAXCODELEN) 
                wordSize = LZWMAXCODELEN;
            codeMask = (1 << wordSize)-1;
            codeMaskChange = codeMask+1-earlyChange;
        }
        if (!reading) 
            nextCode++;
    }
    
    protected int get(byte outBuf[], int outPos, int outCount) {
        int i;
        int total = 0;
        
        while (outCount > 0) {
            if (sendCode < 0) {
                // Refills the bit buffer with three bytes when at most 8 bits remain, so it never
                // holds more than 32; otherwise it takes two bytes or one. At end of input a stop
                // code is synthesized and leftover bits dropped.
                while (residualBits < wordSize) {
                    if (residualBits <= 8 && (i = rdr.read3()) >= 0) {
                        codeWord = (codeWord<<24)+i;
                        residualBits += 24;
                    } else if ((i = rdr.read2()) >= 0) {
                        codeWord = (codeWord<<16)+i;
                        residualBits += 16;
                    } else if ((i = rdr.read1()) >= 0) {
                        codeWord = (codeWord<<8)+i;
                        residualBits += 8;
                    } else {
                        codeWord = stopCode;
                        residualBits = wordSize;
                    }
                }
                residualBits -= wordSize;
                int code = (codeWord >> residualBits)&codeMask;
                if (code == stopCode) {
                    sendCode = stopCode;
                    break;
                }
                else if (code == clearCode) {
                    // After the reset lastCode is -1, so the next code adds no entry.
                    this.LZWInit(codeSize);
                    continue;                    
                }
                // Code whose first byte starts the new table entry
                int prefixCode;
                // A code not yet in the table is valid only when it equals nextCode: lastCode's
                // string plus its own first byte, defined by the add below before it is output.
                if (code >= nextCode) {
                    prefixCode = lastCode;
                    if (code > nextCode || lastCode < 0) {
                        sendCode = stopCode;
                        break;
                    }
                } else 
                    prefixCode = code;
                if (nextCode < LZWMAXCODE && this.lastCode >= 0) {
                    // Follows prefixes to the root to get the first byte of prefixCode's string.
                    i = lzwEntry[prefixCode];
                    while ((i >>> 20) != 0xfff)
                        i = lzwEntry[i>>>20];
                    LZWAddTable(i&0x000000ff);
                }
                int length = (lzwEntry[code]>>8)&0x00000fff;
                // The whole string fits, so its bytes are written backwards from its end.
                if (length<=outCount) {
                    lastCode = code;
                    outCount -= length;
                    total += length;
                    sendCode = -1;
                    outPos += length;
                    int writePos = outPos;
                    i = lzwEntry[code];
                    for (length--;length>0;length--) {
                        outBuf[--writePos] = (byte)i;
                        i = lzwEntry[i>>>20];
                    }
                    outBuf[--writePos] = (byte)i;
                } else {
                    // Too long for the room left: the block below copies what fits now and the
                    // rest on later calls.
                    lastCode = code;
                    sendCode = code;
                    sendLength = length;
                }
            } else if (sendCode == stopCode)
                break;
            if (sendCode >= 0) {
                i = (sendLength > outCount ? outCount : sendLength);
                sendLength -= i;
                outCount -= i;
                total += i;
                
                // Skips the sendLength bytes kept for later to reach the last byte sent now. E.g.
                // a 5-byte string with room for 2: sendLength becomes 3, three steps back from
                // byte 5 reach byte 2, and bytes 2 and 1 are written.
                int sendIdx = lzwEntry[sendCode];
                for (int j=sendLength; j-- > 0;)
                    sendIdx = lzwEntry[sendIdx>>>20];

                outPos += i;
                int writePos = outPos;
                while (i-- > 1) {
                    outBuf[--writePos] = (byte)sendIdx;
                    sendIdx = lzwEntry[sendIdx>>>20];
                }
                outBuf[--writePos] = (byte)sendIdx;
                if (sendLength == 0)
                    sendCode = -1;
            }
        }
        // With outCount above 0, a result of 0 means the stop code came before any byte was
        // produced.
        return total;
    }
    
    private void LZWPutEOF() throws IOException {
        // Flushes the pending string, then adds a dummy entry, because the decoder adds an entry
        // on reading that code; the stop code is then written at the same width the decoder
        // expects.
        if (lastCode != -1) {
            codeWord = (codeWord<<wordSize)+lastCode;
            residualBits += wordSize;
            while (residualBits >= 8) {
                residualBits -= 8;

                wtr.write((byte)(codeWord >> residualBits));
                totalOut++;
            }
            this.LZWAddTable(0);
        }

        codeWord = (codeWord<<wordSize)+stopCode;
        residualBits += wordSize;
        while (residualBits >= 8) {
            residualBits -= 8;
            wtr.write((byte)(codeWord >> residualBits));
            totalOut++;
        }
        // Pads the last partial byte with zero bits.
        if (residualBits != 0) {
            wtr.write((byte)(codeWord<<(8-residualBits)));
            totalOut++;
        }
    }
    
    protected void put(int currentByte) throws IOException {
        if (currentByte == -1)
            LZWPutEOF();
        else if (lastCode == -1)
            lastCode = currentByte;
        else {
            // A hit means lastCode plus this byte is already a string, which keeps growing.
            int code = LZWSearchTable(currentByte);
            if (code == -1) {
                codeWord = (codeWord<<wordSize)+lastCode;
                residualBits += wordSize;
                while (residualBits >= 8) {
                    residualBits -= 8;
                    wtr.write((byte)(codeWord >> residualBits));
                    totalOut++;
                }
                // Near a full table a clear code is sent at the current width and both sides reset
                // instead of adding.
                if (nextCode >= LZWMAXCODE-3) {
                    codeWord = (codeWord<<wordSize)+clearCode;
                    residualBits += wordSize;
                    while (residualBits >= 8) {
                        residualBits -= 8;
                        wtr.write((byte)(codeWord >> residualBits));
                        totalOut++;
                    }
                    this.LZWInit(codeSize);
                } else
                    this.LZWAddTable(currentByte);
                lastCode = currentByte;
            } else
                lastCode = code;
        }
    }
    
    /**
     * Number of encoded bytes written so far.
     */
    protected long getTotalOut() {
        return totalOut;
    }
}
