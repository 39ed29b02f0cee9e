/*
 * LZW-encodes every byte written onto the wrapped stream through LZWEngine.put; only close writes
 * the final codes.
 */
package com.adobe.fdf.filters;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LZWOutputStream extends FilterOutputStream {

    private LZWEngine lzw;

    public LZWOutputStream(OutputStream w, FilterParams cp) {
        super(w);
        lzw = new LZWEngine(w);
        if (cp != null && cp.containsKey(FilterParams.EarlyChange_K))
            lzw.setEarlyChange(((Integer)cp.get(FilterParams.EarlyChange_K)).intValue());
    }

    public LZWOutputStream(OutputStream output) {
        this(output,(FilterParams)null);
    }

    @Override
    public void write(int b) throws IOException {
        lzw.put(b&0xff);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        // Writes no further than the end of b, even if len asks for more.
        int more = b.length-off;
        if (more > len)
            more = len;

        while (more-- > 0)
            write(b[off++]&0xff);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void close() throws IOException {
        // put(-1) writes the pending code, the stop code and padding before the wrapped stream
        // closes.
        lzw.put(-1);
        super.close();
    }

    public long getTotalOut() {
        return lzw.getTotalOut();
    }
}
