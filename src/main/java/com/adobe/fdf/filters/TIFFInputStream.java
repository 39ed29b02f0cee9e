package com.adobe.fdf.filters;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Tiff decoding stream. A Tiff decoding stream is simply a filter that
 * applies the tiff predictor to the underlying input stream. This is a subclass
 * of DecodeInputStream. The predictor works byte by byte.
 */

public class TIFFInputStream extends DecodeInputStream{
   /**
    * Constructs an TIFFInputStream with the specified input stream and buffer
    * sizes and constructs the prediction variables with the given parameters.
    * @param inputStream InputStream source for data
    * @param inputBufferSize size of internal buffer for input data
    * @param bufferSize size of internal buffer for output data
    * @param params FilterParams for this stream's use
    */
   public TIFFInputStream(InputStream inputStream, int inputBufferSize,
   int bufferSize, FilterParams params) {
      super(inputStream,inputBufferSize,bufferSize,1, params);
      
      tiff = new TIFFEngine(this, params);
   }
   
   /**
    * Constructs a TIFFInputStream with the specified input stream
    * and constructs the prediction variables with the given parameters.
    * @param inputStream InputStream source for data
    * @param params FilterParams for this stream's use
    */
   public TIFFInputStream(InputStream inputStream, FilterParams params) {
      super(inputStream,1, params);
      
      tiff = new TIFFEngine(this, params);
   }
   
   /**
    * Constructs a TIFFInputStream with the specified input stream.
    * @param inputStream InputStream source for data
    */
   public TIFFInputStream(InputStream inputStream) {
      this(inputStream, (FilterParams)null);
   }
   
   /**
    * Fills outBuf until it is full, input runs out, or an error is pending. Each input byte gives
    * exactly one output byte, so outCount grows by one for each byte consumed.
    */
   public void fill() {
      int input, output;
      
      while (outCount <= outBuf.length - 1 && !pendingEOF &&
      pendingException == null) {
         //get the source data if necessary
         if (inCount <= inPos)
            if (!fillInputBuffer()) {
               //Look out for trouble
               pendingEOF = true;
               // End of input is recorded in pendingEOF rather than thrown; bytes already in
               // outBuf stay there.
               break;
            }
            
         //get the input data
         input = inBuf[inPos++] & 0xff;
         
         //apply the Tiff prediction
         try
         {
            // input is 0..255 after the mask, and only the low 8 bits of output are stored.
            output = tiff.TIFFPredict(input);
            // -1: the data ended inside a row, or a row's filter type is unknown
            if (output < 0) {
               pendingEOF = true;
               break;
            }
            //add the output data to the buffer
            outBuf[outCount++] = (byte)output;
         } catch(IOException e) {
            // fill() declares no checked exceptions, so the IOException is kept in
            // pendingException. The failing byte has already been taken from inBuf but adds
            // nothing to outBuf.
            pendingException = new FilterDataFormatException("TIFF error: " +
            e.getMessage());
            // The IOException here is a filter error.
           
            break;
         }
      }
   }
   
   //Put the read call out to the proper collaborating object
   int read1() {
      //get the source data if necessary
      if (inCount <= inPos)
         if (!fillInputBuffer()) {
            //Look out for trouble
            pendingEOF = true;
            // Sets pendingEOF as fill() does, so a later fill() loop stops at once.
            return -1;
         }
         
         //return the input data
      return inBuf[inPos++] & 0xff;
   }
   
   //instance variables
   private TIFFEngine tiff; // This actually does the work.
   
}
