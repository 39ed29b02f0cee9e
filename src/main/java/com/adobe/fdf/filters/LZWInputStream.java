/*
 * Decodes LZW data from the buffer of DecodeInputStream: fill asks LZWEngine for bytes into
 * outBuf, and the engine pulls input through read1, read2 and read3. An EarlyChange parameter,
 * when present, must be an Integer.
 */
package com.adobe.fdf.filters;

import java.io.InputStream;

public class LZWInputStream extends DecodeInputStream {

    private LZWEngine lzw;

    public LZWInputStream(InputStream src, int bufSize, int bufCount, FilterParams dp) {
        super(src, bufSize, bufCount, 0, dp);
        lzw = new LZWEngine(this);
        if (dp.containsKey(FilterParams.EarlyChange_K))
            lzw.setEarlyChange(((Integer)dp.get(FilterParams.EarlyChange_K)).intValue());
    }

    public LZWInputStream(InputStream inp, FilterParams p) {
        super(inp,0,p);
        lzw = new LZWEngine(this);
        if (diparams.containsKey(FilterParams.EarlyChange_K))
            lzw.setEarlyChange(((Integer)diparams.get(FilterParams.EarlyChange_K)).intValue());
    }

    public LZWInputStream(InputStream inp) {
        this(inp,(FilterParams)null);
    }

    /**
     * Only read1 refills the input buffer; running out records a format error, as a complete
     * stream ends with its stop code.
     */
    int read1() {
        if (inCount <= inPos) {
            if (!(fillInputBuffer())) {
                if (pendingException == null) {
                    pendingException = new FilterDataFormatException("LZW no EOF");
                }

                return -1;
            }
        }
        return inBuf[inPos++]&0xff;
    }

    /**
     * read2 and read3 use only buffered bytes and return -1 otherwise, so the engine falls back to
     * read1 near the buffer's end.
     */
    int read2() {
        if ((inCount-inPos) >= 2) {
            inPos += 2;
            return ((inBuf[inPos-2]&0xff)<<8)+(inBuf[inPos-1]&0xff);
        } else {
            return -1;
        }
    }

    int read3() {
        if ((inCount-inPos) >= 3) {
            inPos += 3;
            return ((inBuf[inPos-3]&0xff)<<16)+((inBuf[inPos-2]&0xff)<<8)+(inBuf[inPos-1]&0xff);
        } else {
            return -1;
        }
    }

    public void fill() {
        while (outCount < outBuf.length && !pendingEOF && pendingException == null) {
            int v = lzw.get(outBuf, outCount, outBuf.length-outCount);
            outCount += v;
            // The engine returns 0 only when the stop code arrives with nothing produced, which
            // ends the stream.
            if (v == 0) {
                pendingEOF = true;
                break;
            }
        }
    }
}
