package com.adobe.fdf.filters;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A Tiff encoding stream. A Tiff encoding stream is simply a filter
 * which applies Tiff prediction to the underlying output stream.
 */
public class TIFFOutputStream extends FilterOutputStream {
   /**
    * Creates a TIFFOutputStream with the specified underlying output stream.
    * This constructor takes FilterParams.
    * @param outputStream target of output encoded data
    * @param params the FilterParams object used to construct the pipeline
    */
    public TIFFOutputStream(OutputStream outputStream, FilterParams params){
        super(outputStream);
        // The engine gets outputStream itself, not this filter, so encoded bytes go straight to
        // the underlying stream.
        tiff = new TIFFEngine(outputStream, params);
    }
    
   /**
    * Creates a TIFFOutputStream with the specified underlying output stream
    * and no FilterParams.
    * @param outputStream target of output encoded data
    */
   public TIFFOutputStream(OutputStream outputStream) {
       this(outputStream, (FilterParams)null);
   }
   
   /**
    * Writes a byte to the TIFFOutputStream. The byte is handed to the
    * prediction engine.
    * @param b a byte to output.
    * @throws IOException if an I/O error occurs.
    */
   public void write(int b) throws IOException
   {
    // Only the low 8 bits are kept, as OutputStream.write(int) requires; for example -1 becomes
    // 255.
    tiff.put(b & 0xff);
   }
   
   /**
    * Writes up to <code>len</code> bytes from the specified array starting at
    * offset <code>off</code> to this output stream. Writing stops at the end
    * of the array.<br><br>
    * If <code>b</code> is null, a <code>NullPointerException</code> is thrown.
    * @param b array data.
    * @param off offset within <code>b</code> to start reading.
    * @param len number of bytes to write.
    * @throws IOException if an I/O error occurs.
    */
   public void write(byte b[], int off, int len) throws IOException{
      // len is clamped to the bytes left after off, so an oversize len writes up to the array end
      // instead of throwing. For example, length 10, off 7 and len 5 write 3 bytes. A zero or
      // negative len writes nothing.
      int max = b.length - off;
      if(max > len)
         max = len;
      while(max-- > 0)write(b[off++]);
   }
   
   /**
    * Writes <code>b.length</code> bytes from the specified array to this
    * output stream.
    * @param b array data.
    * @throws IOException if an I/O error occurs.
    */
   public void write(byte b[]) throws IOException {
      write(b, 0 , b.length);
   }
   
   /**
    * Closes the stream.
    * @throws IOException if an I/O error occurs.
    */
   public void close() throws IOException{
      // FilterOutputStream.close flushes and then closes outputStream.
      super.close();
   }

   public long getTotalOut() {
    // Byte count as kept by the engine.
    return tiff.getTotalOut();
}
   
   //instance variables
   private TIFFEngine tiff; // Does the real work.
}
