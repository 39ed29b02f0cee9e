package com.adobe.fdf.filters;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of the Flate filter (aka zlib) for streams.
 */
public class FlateOutputStream
	extends FilterOutputStream {

	FlateEncode fl;

	/**
	 * Creates a new Flate filter, wrapping an output stream.
	 *
	 * @param out The output stream to wrap.
	 * @param params The filter parameters (not used).
	 */
	public FlateOutputStream( OutputStream out,
		FilterParams params ) {
		super( out );
		fl = new FlateEncode( out );
		fl.DeflateInit2( -1,
			15, 8, 0 );
	}

	/**
	 * Creates a new Flate filter, wrapping an output stream.
	 *
	 * @param out The output stream to wrap.
	 */
	public FlateOutputStream( OutputStream out ) {
		this( out, null );
	}

	public void write( int b ) throws IOException {
		// Bytes are passed as 0..255, which keeps -1 free as the end marker sent by close.
		fl.write( b & 0xFF );
	}

	public void write( byte [] aB, int offset, int n )
		throws IOException {
		// The count is clipped to the bytes after offset: length 10, offset 8 and n 5 write 2
		// bytes.
		int max = aB.length - offset;
		if (max > n) max = n;
		while (max-- > 0) {
			write(aB[offset++]);
		}
	}
   
	public void write( byte [] b )
		throws IOException {
		write(b,0,b.length);
	}

	public void close() throws IOException {
		// Sends the end marker: the encoder finishes the data and closes the wrapped stream.
		fl.write(-1);
	}

	public long getTotalOut() { return fl.getTotalOut();}
}
