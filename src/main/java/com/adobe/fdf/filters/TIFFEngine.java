/*
 * Applies TIFF or PNG predictors one byte at a time: encoding subtracts each prediction and
 * decoding adds it back. Settings come from FilterParams and are checked on the first TIFFPredict
 * call, where invalid ones fall back to no prediction. A decoder pulls PNG row data through
 * rdr.read1, and an encoder writes row tags straight to wtr. totalOut counts every byte written.
 */
package com.adobe.fdf.filters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * TIFF and PNG predictor engine used for both encoding and decoding.
 */

class TIFFEngine {
  private static final int PNG_FILTER_NONE = 0;
  private static final int PNG_FILTER_SUB = 1;
  private static final int PNG_FILTER_UP = 2;
  private static final int PNG_FILTER_AVERAGE = 3;
  private static final int PNG_FILTER_PAETH = 4;

  private boolean encode;
  private TIFFInputStream rdr;
  private OutputStream wtr;
  private boolean init;
  private long totalOut;
  private boolean eofRead;
  private int predictor;
  private int samplesPerRow;
  private int componentsPerSample;
  private int componentsPerRow;
  private int bitsPerComponent;
  private int bytesPerSample;
  private int bytesPerRow;
  private int rowPredictor;
  private int nRows;
  /**
   * For PNG predictors, row[0] is the row being built and row[1] the one above. Each starts with
   * bytesPerSample zero bytes, so the first sample's left and upper-left neighbours read as zero.
   */
  private byte[][] row;
  /**
   * Holds the last value of each component for predictor 2; it is zeroed at the start of every
   * row.
   */
  private int[] predictedComponent;
  private int curSample;
  private int curComponent;


  private TIFFEngine(boolean doEncode) {
    this.encode = doEncode;
    this.init = false;
    this.predictor = 1;  // NO PREDICT
    this.samplesPerRow = 1;
    this.componentsPerSample = 1;
    this.bitsPerComponent = 8;
  }


  public TIFFEngine (InputStream in, FilterParams p) { 
    this(false);
    this.rdr = (TIFFInputStream)in;
    engineInit(p); 
  }
  public TIFFEngine (InputStream in) {
    this(in,null);
  }
  
  public TIFFEngine (OutputStream out, FilterParams p) { 
    this(true);
    this.wtr = out;
    engineInit(p); 
  }
  public TIFFEngine (OutputStream out) {
    this(out,null);
  }
  
  /**
   * Values are only read here. A non-Integer value throws ClassCastException, and range checks
   * wait until TIFFPredictInit.
   */
  private void engineInit (FilterParams p) {
    if (p!=null) {
      if (p.containsKey(FilterParams.Predictor_K)) predictor=(Integer)p.get(FilterParams.Predictor_K);
      if (p.containsKey(FilterParams.Columns_K)) samplesPerRow = (Integer)p.get(FilterParams.Columns_K);
      if (p.containsKey(FilterParams.Colors_K)) componentsPerSample= (Integer)p.get(FilterParams.Colors_K);
      if (p.containsKey(FilterParams.BitsPerComponent_K)) bitsPerComponent = (Integer)p.get(FilterParams.BitsPerComponent_K);
    }
  }

  private void TIFFPredictInit (){
    
    if (this.samplesPerRow < 1 || 
	this.componentsPerSample < 1 ||
	this.bitsPerComponent < 1) {
      this.predictor = 1; // NO PREDICT PARAMS
    }

    this.nRows = 0;
    switch (predictor) {
    case 1: 	break;
    case 2: 
      if (this.bitsPerComponent != 1 &&
	  this.bitsPerComponent != 2 &&
	  this.bitsPerComponent != 4 &&
	  this.bitsPerComponent != 8) {
	this.predictor = 1; // NO PREDICT PARAMS
      }
      break;
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
      if (this.bitsPerComponent != 8) {
	this.predictor = 1; // NO PREDICT PARAMS
	break;
      }
      // PNG filters need two rows of history: the current row and the one above.
      this.nRows = 2;  // predict nrows
      break;
    default:
	this.predictor = 1; // NO PREDICT PARAMS
      break;
    }

    int bitsPerSample = componentsPerSample*bitsPerComponent;
    this.bytesPerSample = (bitsPerSample + 7)/8;
    // Sizes round up to whole bytes; for example, 3 colours at 8 bits and 100 columns give 3 bytes
    // per sample and 300 per row.
    this.bytesPerRow = (this.samplesPerRow * bitsPerSample + 7)/8;
    this.componentsPerRow = this.componentsPerSample*this.samplesPerRow;

    // -1 marks the start of a row, where the PNG filter tag is still to be written or read.
    this.rowPredictor= -1;

    this.predictedComponent = new int[this.componentsPerSample];
    for (int ii=0; ii < this.componentsPerSample; ++ii)
      this.predictedComponent[ii] = 0;

    this.row = new byte[this.nRows][];
    for (int ii=0; ii < this.nRows; ++ii) {
      this.row[ii] = new byte[this.bytesPerRow + this.bytesPerSample];
      for (int jj=0; jj < this.bytesPerRow + this.bytesPerSample; ++jj) {
	this.row[ii][jj] =0x00;
      }
    }
    
    this.curSample = 0;
    this.curComponent = 0;
    this.eofRead = false;
    this.init = true;
  }

  /**
   * Applies the predictor to one byte.
   * Returns -1 once a negative byte has been passed in or the
   * data is exhausted.
   */
  public int TIFFPredict (int pd) throws IOException {

    if (!init) TIFFPredictInit();

    if (pd < 0) eofRead=true;
    if (eofRead) return -1;

    int rv = 0;
    switch (this.predictor) {
    case 1: // No predictor
	rv = (pd & 0xff);
	break;
    case 2: // Each sample does not depend on other components
	if (this.bitsPerComponent == 8) {
	  if (this.encode) {
	    int pix = (pd & 0xff);
	    // Differences wrap modulo 256: a previous value of 200 and a current value of 10 encode as
	    // 66, and decoding 66 against 200 gives back 10.
	    rv = ((pix - this.predictedComponent[this.curComponent])&0xff);
	    this.predictedComponent[this.curComponent] = pix;
	  }
	  else {
	    this.predictedComponent[this.curComponent]= (pd + this.predictedComponent[this.curComponent])&0xff;
	    rv= this.predictedComponent[this.curComponent];
	  }
	  if (++this.curComponent == this.componentsPerSample) {
	    this.curComponent = 0;
	    if (++this.curSample == this.samplesPerRow) {
	      this.curSample = 0;
	      for (int ii=0; ii < this.componentsPerSample; ++ii) {
		this.predictedComponent[ii] = 0;
	      }
	    }
	  }
	}
	else { // 1, 2 or 4 bpc
	  // Walks the bit fields of the byte from the top; at 4 bits the masks are 0xF0 and then 0x0F,
	  // with shifts of 4 and then 0.
	  int mask = (1 << this.bitsPerComponent) - 1;
	  int j = 8 - this.bitsPerComponent;
	  for (int i = mask << j; i != 0; i >>>= this.bitsPerComponent, j -= this.bitsPerComponent) {
	    if (this.encode) {
	      int pix = (pd & i) >>> j;
	      rv += ((pix - this.predictedComponent[this.curComponent]) & mask)<< j;
	      this.predictedComponent[this.curComponent]= pix;
	    }
            else {
	      int pix = (((pd & i) >>> j) + this.predictedComponent[this.curComponent]) & mask;
	      rv += pix << j;
	      this.predictedComponent[this.curComponent]= pix;
	    }
            if (++this.curComponent == this.componentsPerSample) {
	      this.curComponent = 0;
	      if (++this.curSample == this.samplesPerRow) {
		this.curSample = 0;
		for (int ii=0; ii < this.componentsPerSample; ++ii) {
		  this.predictedComponent[ii] = 0;
		}
		// A row ends on a sample boundary, so any low bits left in its last byte are padding and
		// stay zero; for example, three 4-bit samples use two bytes, and the final nibble is
		// padding.
		break;
	      }
	    }
	  }
	} // if bitsPerComponent == 8 ... else
	break;
    default:// Each component in a row depends on the previous one
      if (this.rowPredictor == -1) { 
	// Start of a row: write or read the row's filter type
	if (this.encode) {
	  // Predictors 10 to 14 map to filter types 0 to 4, and 15 uses Sub for every row.
	  this.rowPredictor = (this.predictor < 15)? this.predictor - 10: PNG_FILTER_SUB;
	  // the tag goes out as it is, not through the predictor
	  this.wtr.write(this.rowPredictor);
	  ++this.totalOut;
	}
	else { // decode
	  // When decoding, the first byte of a row is its tag. A tag above 4 ends the data; otherwise
	  // the next byte from rdr becomes the first component.
	  if (pd > 4){
	    this.eofRead = true;
	    return -1;
	  }
	  this.rowPredictor = pd;
	  pd = this.rdr.read1();
	  if (pd < 0) {
	    this.eofRead = true;
	    return -1;
	  }
	}		
      }
      int p = 0;
      switch (this.rowPredictor) {
	case PNG_FILTER_NONE:
	  p = 0;
	  break;
	case PNG_FILTER_SUB:
	  p = this.row[0][this.curComponent] & 0xff;
	  break;
	case PNG_FILTER_UP:
	  p = this.row[1][this.curComponent + this.bytesPerSample] & 0xff;
	  break;
	case PNG_FILTER_AVERAGE:
	  p = ((this.row[0][this.curComponent ] &0xff) +
	      (this.row[1][this.curComponent + this.bytesPerSample] &0xff)) >> 1;
	  break;
	case PNG_FILTER_PAETH: 
	  {
	    int left = this.row[0][this.curComponent ] &0xff;
	    int above = this.row[1][this.curComponent + this.bytesPerSample] &0xff;
	    int upleft = this.row[1][this.curComponent ]&0xff;
	    p = left + above - upleft;
	    int pa = Math.abs(p - left);
	    int pb = Math.abs(p - above);
	    int pc = Math.abs(p - upleft);
	    // Picks the neighbour nearest to left + above - upleft, with ties going to left and then
	    // above; for example, left 10, above 20 and upleft 15 give 15.
	    p = (pa <= pb && pa <= pc) ? left : (pb <= pc)? above: upleft;
	  }
	  break;
	} // switch rowPredictor
      // decode: Add the predictor to the current component; store the reconstructed component
      // encode: Subtract the predictor from the current component; put out the difference
      if (this.encode) {
	rv = (pd - p)&0xff;
	// The encoder stores the raw byte and the decoder stores the rebuilt one, so both sides
	// predict from the same values.
	this.row[0][this.curComponent + this.bytesPerSample] = (byte)pd;
      }
      else {
	rv = (pd + p)&0xff;
	this.row[0][this.curComponent + this.bytesPerSample] = (byte)rv;
      }
      if (++this.curComponent == this.componentsPerRow) {
	// At the end of a row, the buffers rotate: the finished row becomes row[1], and the older
	// buffer is reused, its zero prefix never overwritten.
	byte[] rowtmp = this.row[this.nRows - 1];
	for (int k=this.nRows-1; k>0; --k)
	  this.row[k] = this.row[k-1];
	this.row[0] = rowtmp;
	this.curComponent = 0;
	this.rowPredictor = -1;
      }
      break;
    } // switch predictor
    return rv;
  }

  /**
   * Runs b through the predictor and writes the result; in PNG mode, TIFFPredict may write a row
   * tag first.
   */
  protected void put(int b) throws IOException{
    this.wtr.write(TIFFPredict(b));
    ++this.totalOut;
  }
  
  public long getTotalOut() {
    return totalOut;
  }
}
