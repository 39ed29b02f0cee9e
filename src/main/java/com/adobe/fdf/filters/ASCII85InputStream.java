package com.adobe.fdf.filters;

import java.io.InputStream;

public class ASCII85InputStream extends DecodeInputStream { 
    // Lookup table indexed by the low seven bits of an input byte.
    // Valid chars map to their decoded digit value; whitespace, 'z',
    // '~' and illegal chars map to the codes below.

    private static byte asc85DecodeTable[] = new byte[128];
    
    /**
     * The codes 85 to 88 sit above every digit value 0 to 84, so the single test b < WS separates
     * digits from special codes.
     */
    private static final int
      WS = 85,
      ZZ = 86,
      ED = 87,
      IL = 88;

    static {
        for (int i=0; i<128; i++) {
            switch(i) {
              case 32: // White space
              case 8:
	      case 9:
              case 10:
              case 12:
	      case 13:
                    asc85DecodeTable[i] = WS; break;
              case 'z':
                    asc85DecodeTable[i] = ZZ; break;
              case '~':
                    asc85DecodeTable[i] = ED; break;
	      default:
                    // Characters '!' to 'u' (33 to 117) become digits 0 to 84; for example 'u'
                    // maps to 84.
                    asc85DecodeTable[i] = (i >= '!' &&
                                           i <= 'u') ?
			            (byte)(i-'!') : (byte)IL; 
            }
        }
    }

    // We decode a pentet of 5 ascii85 characters into 4 raw bytes.

    // Construct us a table used for fast pentet (5 byte)
    // decoding.
    
    private static long weight0[];
    private static int  weight1[];
    private static int  weight2[];
    private static short weight3[];
    static {
       weight0 = new long[85];
       weight1 = new int[85];
       weight2 = new int[85];
       weight3 = new short[85];

       long  val0 = 0;
       // Digit k of a pentet weighs 85^(4-k). The largest weight0 entry, 84*85^4 = 4384852500,
       // exceeds int, hence long. weight3 tops out at 84*85 = 7140, so it fits a short.
       long  mul0 = 85*85*85*85;
       int   val1 = 0;
       int   mul1 = 85*85*85;
       int   val2 = 0;
       int   mul2 = 85*85;
       short val3 = 0;
       short mul3 = 85;

       for (int i=0; i<85; i++) {
         weight0[i] = val0;
	 val0 += mul0;

	 weight1[i] = val1;
	 val1 += mul1;

	 weight2[i] = val2;
	 val2 += mul2;

	 weight3[i] = val3;
         val3 += mul3;
       }
    }	

    // different values in the digit array
    // WS, ZZ, ED, or IL appearing here are anomalous.

    private int digit[] = new int[5];
    private int value,
                valIndex;
    private int d0, d1, d2, d3, d4;
    private boolean localEOF;
  
    public ASCII85InputStream(InputStream in, int i, int o, FilterParams p) {
      super(in, i, o, 4, p); // output needs four bytes extra
    }

    public ASCII85InputStream(InputStream in, FilterParams p) {
      super(in, 4, p);  // output needs four bytes extra
    }
  
    public ASCII85InputStream(InputStream in) {
      this(in, null);
    }

    public void fill() {
      // One pentet writes at most four bytes, so a pass starts only while four bytes of room
      // remain.
      while(outCount <= outBuf.length-4) { // leave room
	if(pendingEOF || pendingException!=null) break;
        int lim = 0;  // digits collected so far
	digit[0] = digit[1] = digit[2] = digit[3] = digit[4] = 0;
        while (lim < 5) {
	  // Running out of source before '~' is a format error.
	  if (inCount <= inPos && !fillInputBuffer()) {
	    pendingException = new FilterDataFormatException("Asc85 missing EOF");
            return;
          }
	  // The mask keeps the index in 0 to 127; a byte with the high bit set is read as its low
	  // seven bits.
	  byte b = asc85DecodeTable[127&inBuf[inPos++]];
	  if (b < WS) { digit[lim++] = b; continue; }
	  switch (b) {
            case WS:
	      continue; // white space anywhere
            case ZZ:
	      if (lim != 0) {
		pendingException =
		    new FilterDataFormatException("Asc85 misaligned 'z'");
	      }
	      else {
		// 'z' is accepted only at the start of a pentet. It leaves all five digits zero, which
		// decodes to four zero bytes.
		lim = 5;
	      } // 'z' stands for a pentet of zero digits
	      break;
            case ED:
	      if (inCount <= inPos && !fillInputBuffer()) {
	        pendingException = new FilterDataFormatException("Asc85 missing final '>'");
	      }
	      else {
            	// '>' must directly follow '~'. End of data is set whether or not it does.
            	b = inBuf[inPos++];
		if ((b&0xff)!='>') {
		  pendingException = new FilterDataFormatException("Asc85 missing final '>'");
		}
		pendingEOF = true;
	      }
	      break;
            case IL:
	      pendingException = new FilterDataFormatException("Asc85 illegal char");
	      break;
          }
          // Leaving here keeps lim digits, so a partial final pentet is decoded below.
          break;		// any other code ends the pentet
        }
        // For example, "s8W-!" gives 82*52200625 + 23*614125 + 54*7225 + 12*85 + 0 = 4294967295
        // (0xFFFFFFFF).
        long val = weight0[digit[0]] + (long)weight1[digit[1]] +
	  	   (long)weight2[digit[2]] + weight3[digit[3]] + (long)digit[4];
	// Five 'u' give 85^5-1 = 4437053124, which is above 2^32-1. Setting lim to 0 writes nothing
	// for that pentet.
	if (val > 0xffffffffL) {
	    pendingException = new FilterDataFormatException("Asc85 pentet overflow");
	    lim = 0;
	    }
        // n digits yield n-1 bytes. Missing digits count as zero, so val falls short by less than
        // 85^(5-n). Adding 2^(8*(5-n))-1 rounds it back up before the dropped low bytes go.
        switch(lim) {
	  default: break;
	  case 5: outBuf[outCount++] = (byte)(val>>>24);
		  outBuf[outCount++] = (byte)(val>>>16);
		  outBuf[outCount++] = (byte)(val>>>8);
	          outBuf[outCount++] = (byte)(val);
		  break;
	  case 4: val += 255; outBuf[outCount++] = (byte)(val>>>24);
		  outBuf[outCount++] = (byte)(val>>>16);
		  outBuf[outCount++] = (byte)(val>>>8);
		  break;
	  case 3: val += 65535; outBuf[outCount++] = (byte)(val>>>24);
		  outBuf[outCount++] = (byte)(val>>>16);
		  break;
	  // A lone digit cannot hold a byte. It falls through to case 2, so one byte is still written
	  // alongside the error.
	  case 1: pendingException = new FilterDataFormatException("Asc85 short pentet");
	  // + binds tighter than >>>, so this is (val+16777215)>>>24.
	  case 2: outBuf[outCount++] = (byte)(val+16777215>>>24);
		  break;
	  case 0: break;
	}
      } /* while */

    }
}
