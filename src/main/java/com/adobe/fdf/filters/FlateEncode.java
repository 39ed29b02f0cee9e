package com.adobe.fdf.filters;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * The zlib (RFC 1950) encoder behind FlateOutputStream. Bytes are gathered into blocks for
 * java.util.zip.Deflater; the end marker -1 finishes the data and closes the output, as the
 * package's other encoders do.
 */
class FlateEncode {

	private OutputStream out;
	private Deflater deflater;
	private byte[] block = new byte[4096];
	private byte[] buf = new byte[4096];
	private int count;
	private long totalOut;

	FlateEncode( OutputStream out ) {
		this.out = out;
	}

	/**
	 * Takes zlib's arguments. Deflater always uses a 15-bit window with the zlib wrapper and has
	 * no memory level; zlib's strategy numbers are Deflater's.
	 */
	void DeflateInit2( int level, int windowBits, int memLevel, int strategy ) {
		deflater = new Deflater( level );
		deflater.setStrategy( strategy );
	}

	/**
	 * DeflateInit2 must run first, since deflater stays null until then.
	 */
	void write( int b ) throws IOException {
		boolean end = b == -1;
		if (!end) {
			block[count++] = (byte) b;
			// A partial block waits for more bytes or for the end marker, and only a full block
			// goes to the deflater.
			if (count < block.length) return;
		}
		deflater.setInput( block, 0, count );
		count = 0;
		if (end) deflater.finish();
		// Before the end, drain until the deflater wants more input. At the end, drain until all
		// the compressed data, zlib trailer included, is out.
		while (end ? !deflater.finished() : !deflater.needsInput()) {
			int n = deflater.deflate( buf );
			out.write( buf, 0, n );
			totalOut += n;
		}
		if (end) {
			// After end() the deflater can't be used again, so -1 must be the last value written.
			deflater.end();
			out.close();
		}
	}

	long getTotalOut() { return totalOut; }
}
