package com.adobe.fdf.filters;

import java.io.InputStream;

public class ASCIIHexInputStream extends DecodeInputStream {
    // Lookup table indexed by the low seven bits of an input byte.
    // For the valid chars, the table has the decoded value of the
    // byte in question.


    private static byte ascHxDecodeTable[] = new byte[128];
    
    // Hex digits map to their value, white space maps to WS,
    // '>' (end of data) maps to ED and invalid characters map to IL.

    private static final byte
      WS = 85,
      ED = 87,
      IL = 88;
        
    static {
        // Hex digits in either case map to 0 to 15, so b < 16 identifies a digit. The codes reuse
        // the ASCII85 values above 15.
        for (int i=0; i<128; i++) {
            switch(i) {
              case 32: // White space
              case 8:
	      case 9:
              case 10:
              case 12:
	      case 13:
                    ascHxDecodeTable[i] = WS; break;
              case 'a':
 	      case 'A':
                    ascHxDecodeTable[i] = 10; break;
              case 'b':
	      case 'B':
                    ascHxDecodeTable[i] = 11; break;
              case 'c':
	      case 'C':
                    ascHxDecodeTable[i] = 12; break;
              case 'd':
	      case 'D':
                    ascHxDecodeTable[i] = 13; break;
              case 'e':
	      case 'E':
                    ascHxDecodeTable[i] = 14; break;
              case 'f':
	      case 'F':
                    ascHxDecodeTable[i] = 15; break;
              case '0':
	      case '1':
	      case '2':
	      case '3':
	      case '4':
	      case '5':
	      case '6':
	      case '7':
	      case '8':
	      case '9': ascHxDecodeTable[i] =(byte) (i-'0'); break;
              case '>':
                    ascHxDecodeTable[i] = ED; break;
	      default:
                    ascHxDecodeTable[i] = IL; 
            }
        }
    }

    public ASCIIHexInputStream(InputStream in, int i, int o, FilterParams p) {
      super(in, i, o, 1, p); // output needs one byte extra
    }

    public ASCIIHexInputStream(InputStream in, FilterParams p) {
      super(in, 1, p);  // let DecodeInputStream pick input size
    }

    public ASCIIHexInputStream(InputStream in) {
      this(in, null);
    }
    
    public void fill() {
      // Each pass writes at most one byte.
      while(outCount <= outBuf.length - 1) { // leave room
	if (pendingEOF || pendingException != null)  // cannot do more
            break; 
	int value = 0;
        // i is 4 for the high nybble and 0 for the low one. After two digits it is -4 and the loop
        // ends.
        int i = 4;  // shift for the next nybble
        while (i >= 0) {
            if (inCount <= inPos && !fillInputBuffer()) {
	      // we expected to be able to read in this loop so EOF is bad
	      pendingException = new FilterDataFormatException("AscHx missing EOF");
	      return;
	    }
        int c = 127&inBuf[inPos++];
            byte b = ascHxDecodeTable[c];
	    // For example "A" then "3" gives 0xA0 + 3 = 0xA3.
	    if (b < 16) { value += b << i; i -= 4; continue; }
              switch(b) {
                case WS: continue; // white space anywhere
                // '>' after one nybble raises the error, but that byte is still written below with
                // a zero low nybble; "A>" yields 0xA0.
                case ED: if (i == 0) {
			   pendingException = new FilterDataFormatException("AscHx odd number of nybbles");
			} 
		    	pendingEOF = true;
		 	break;
                case IL: pendingException = new FilterDataFormatException("AscHx illegal char");
			 break;
            }
            break;		// any other code ends the byte
        }
	// i is still 4 when '>' or an illegal character comes before any digit.
	if (i < 4) outBuf[outCount++] = (byte)value; // only if a nybble was read
      } /* while */
    }
}
