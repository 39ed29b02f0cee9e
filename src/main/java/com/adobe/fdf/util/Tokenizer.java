/*
 * Splits a byte stream into PDF/FDF-style tokens: numbers, names, literal and hex strings, and
 * bare literals such as keywords and delimiters. It also acts as a markable InputStream over the
 * same bytes. Every read goes through one read-ahead array. readAheadOffset indexes the next
 * unread byte, peek mirrors that byte, and currPos counts the bytes consumed. nextToken reloads
 * peek, skips whitespace and % comments, then accumulateToken uses the chartype flag table to pick
 * one accumulate method, which ends in a set*Value call that records the token type and value.
 * Callers then read type() and the matching accessor; raw read, skip and skipEndstream calls can
 * be interleaved, because the next nextToken reloads peek from the buffer.
 */
package com.adobe.fdf.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class Tokenizer extends InputStream {
    /**
     * Token type codes returned by type(); EOF is 256, so it can sit in peek beside byte values
     * 0..255 and index chartype.
     */
    public static final int Unknown = 0;
    public static final int String = 1;
    public static final int HexString = 2;
    public static final int Integer = 3;
    public static final int Real = 4;
    public static final int Name = 5;
    public static final int Literal = 6;
    public static final int EOF = 256;
    
    private static final String NEGATIVE_BAR_LITERAL = "-|";
    
    /**
     * tenPow[n] is 10 to the power -n; accumulateNumber keeps at most nine fraction digits, so the
     * index it uses never exceeds 9.
     */
    private static double[] tenPow = {1.0, 0.1, 0.01, 0.001, 0.0001, 0.00001, 0.000001,
                                        0.0000001, 0.00000001, 0.000000001, 0.0000000001};

    
    /**
     * Cache of one-character literal strings, indexed by character minus '!' (0x21) and filled
     * lazily, so a repeated delimiter such as '[' yields the same String object.
     */
    private static String[] oneCharLit = new String[95];

    private static final String DOUBLE_ANGLE_LITERAL = "<<";

    private static final int E = 1; // ends a literal
    private static final int W = 2; // whitespace
    private static final int X = 4; // hex digit
    private static final int O = 8; // octal digit
    private static final int C = 16; // ends a comment
    private static final int I = 32; // sign or digit
    private static final int R = 64; // starts a number
    private static final int S = 128; // special, not just literal
    private static final int N = 256; // not a name
    private static final int NONE = 0;

    /**
     * Type code of the current token; set only by the set*Value methods, or by nextToken at end of
     * input.
     */
    int currType = Unknown;
    private int digitsPastDecimal;
    /**
     * When true, numbers may carry an e/E exponent and parentheses inside strings nest.
     */
    boolean type1Syntax = false;

    private static final int kReadAheadBufSize = 2048;
    /**
     * Count of valid bytes in readAheadByteArray; bytes from readAheadOffset up to this count are
     * buffered but not yet consumed.
     */
    private int readAheadByteCount = 0;
    /**
     * Index of the next unread byte; while a token is being read, the byte here is the one held in
     * peek.
     */
    private int readAheadOffset = 0;
    private byte[] readAheadByteArray = new byte[kReadAheadBufSize];
    /**
     * Lookahead byte 0..255, or EOF (256) once input is exhausted; it indexes chartype, which has
     * 257 entries for this reason.
     */
    private int peek = 0;
    /**
     * Buffer index saved by mark; -1 means no mark, and reset then throws; fillBuf keeps the bytes
     * from here onward when it compacts.
     */
    private int markedReadAheadOffset = -1;
    private int markedCurrPos;
    private int markedPeek;

    /** Value returned by nextStringByte when the closing ')' is read. */
    protected static final int EOString = -2;

    private int lastPeek;

    private int lastReadAheadOffset = -1;

    /**
     * In buffered mode fillBuf tops up the whole buffer; otherwise it reads only the shortfall.
     */
    boolean bufferInput;

    /**
     * InputStream that this Tokenizer was constructed from.
     */
    private InputStream stm;

    /**
     * Number of bytes consumed from stm.
     */
    private int currPos;

    /**
     * Buffer used by accumulateName or accumulateLiteral.
     */
    private char[] charBuf = new char[256];

    /**
     * Next slot to put into in charBuf.
     */
    private int charBufPos;

    /**
     * Buffer used by accumulateHexString and accumulateString.
     */
    private byte[] byteBuf = new byte[256];

    /**
     * Next slot to put into in byteBuf.
     */
    private int byteBufPos;

    private byte[] stringVal;
    private String cachedStringRep = null;
    private String nameVal;
    private int integerVal;
    private double realVal;
    private String literalVal;

    /**
     * Offset of currently consumed token.
     */
    private int currTokenStart;

    
    /**
     * Flag bits for each byte value plus EOF; entries left at zero are ordinary characters that
     * continue a literal or name.
     */
    private static int[] chartype;                 
    static {
        
        chartype = new int[EOF + 1];

        chartype[0] = E | C | S | N; // NUL
        chartype[9] = E | W | N; // tab
        chartype[10] = E | W | C | N; // lf, ends a comment
        chartype[12] = E | W | N; // ff
        chartype[13] = E | W | C | N;     // cr, ends a comment
        chartype[32] = E | W | N; // space
        chartype[35] = NONE | N;      // #

        // all others are literal, thus default is ok.
        // Set the ones that have a different stat
        chartype['%'] = E | N;
        chartype['('] = E | S | N;
        chartype[')'] = E | S | N;
        chartype['+'] = I | R;
        chartype['-'] = I | R;
        chartype['.'] = R;
        chartype['/'] = E | N;
        chartype['0'] = I | X | O | R;
        chartype['1'] = I | X | O | R;
        chartype['2'] = I | X | O | R;
        chartype['3'] = I | X | O | R;
        chartype['4'] = I | X | O | R;
        chartype['5'] = I | X | O | R;
        chartype['6'] = I | X | O | R;
        chartype['7'] = I | X | O | R;
        chartype['8'] = I | X | R;
        chartype['9'] = I | X | R;
        chartype['<'] = E | S | N;
        chartype['>'] = E | S | N;
        chartype['A'] = X;
        chartype['B'] = X;
        chartype['C'] = X;
        chartype['D'] = X;
        chartype['E'] = X;
        chartype['F'] = X;
        chartype['a'] = X;
        chartype['b'] = X;
        chartype['c'] = X;
        chartype['d'] = X;
        chartype['e'] = X;
        chartype['f'] = X;

        chartype['['] = E | S | N;
        chartype[']'] = E | S | N;
        chartype['{'] = E | S | N;
        chartype['}'] = E | S | N;

        // EOF ends literals, comments and names, so the scanning loops stop at end of input
        // without a separate check.
        chartype[256] = E | C | N; // end of input
    }

    /**
     * Consumes one line break (CR, LF or CR LF, with CR checked first) and reports whether any was
     * consumed; for LF CR only the LF is taken and the CR stays as peek.
     */
    private boolean skipNewline() throws Exception {
        boolean retval = false;
        if (peek == '\r')
        {
            nextByte();
            retval = true;
        }
        if (peek == '\n')
        {
            nextByte();
            retval = true;
        }
        return retval;
    }

    /**
     * Construct a Tokenizer from an InputStream.
     */
    public Tokenizer(InputStream s) {
        // Uses non-Type1 syntax and buffered input; no bytes are read until the first nextToken or
        // read.
        this(s, false, true);
    }

    public Tokenizer(InputStream in, boolean type1Syntax, boolean buffered) {
        stm = in;
        

        currPos = 0;
        currTokenStart = 0;
        this.type1Syntax = type1Syntax;
        
        bufferInput = buffered;
        
    }

    /**
     * Advances to the next token in the stream, skipping whitespace and
     * comments. At the end of the input the token type becomes EOF.
     */
    public void nextToken() throws Exception {
        // Drops the previous token's cached string, so stringValue rebuilds it.
        cachedStringRep = null;
        // Resyncs peek with the buffer, since read and skip move readAheadOffset without updating
        // peek; the first call also loads the first byte.
        loadPeek();

        try {
            skipWhite();
        } catch (EOFException e) {
            // Only an end found while skipping whitespace or a trailing %%EOF becomes an EOF
            // token; an end inside a string or hex string propagates as EOFException.
            currType = EOF;
            return;
        }
        // currPos now counts the bytes before the token's first byte, so tokenStart gives its
        // offset.
        currTokenStart = currPos;
        accumulateToken();
    }
    
    public int type() {
        return currType;
    }

    /**
     * Builds a display string on first call and caches it until the next token; HexString, EOF and
     * Unknown match no case, so the result is null; names get the '/' back, e.g. name abc gives
     * "/abc".
     */
    public String stringValue() {
        if (cachedStringRep == null) {
            switch(currType) {
              case String:
                    cachedStringRep = Util.stringFromRawBytes(stringVal);
                    break;
              case Integer:
                    cachedStringRep = java.lang.Integer.toString(integerVal, 10);
                    break;
              case Real:
                    cachedStringRep = Double.toString(realVal);
                    break;
              case Name:
                    cachedStringRep = 
                        new StringBuffer("/").append(nameVal).toString();
                    break;
              case Literal:
                    cachedStringRep = literalVal;
                    break;
            }
        }
        return cachedStringRep;
    }
    
    public byte[] bytesValue() {
        return stringVal;
    }
    
    public String nameValue() {
        return nameVal;
    }
    
    /**
     * For a Real token rounds with Math.round, so 2.5 gives 3 and -2.5 gives -2; otherwise returns
     * integerVal, which after a non-numeric token still holds an earlier number's value.
     */
    public int integerValue() {
        if (currType == Real) {
            return (int)Math.round(realVal);
        }
        return integerVal;
    }
    
    public double realValue() {
        // An Integer token widens exactly to double.
        if (currType == Integer) {
            return integerVal;
        }
        return realVal;
    }

    public int digitsAfterDecimal() {
        return digitsPastDecimal;
    }
    
    public String literalValue() {
        return literalVal;
    }
    
    /**
     * Counts bytes advanced past; the byte in peek is not yet counted.
     */
    public int numBytesConsumed() {
        return currPos;
    }

    public int tokenStart() {
        return currTokenStart;
    }

    public int available() throws IOException {
        // Unread buffered bytes plus what the wrapped stream reports.
        return stm.available() + readAheadByteCount - readAheadOffset;
    }

    public void close() throws IOException {
        stm.close();
    }

    public boolean markSupported() {
        return true;
    }

    /**
     * Grows the buffer to at least readLimit, so that many bytes can stay buffered from the mark,
     * copying the bytes held so far.
     */
    public void mark(int readLimit) {
        if( readAheadByteArray.length < readLimit ) {
            byte[] tmp = new byte[readLimit];

            if( readAheadByteCount > 0 ) {
                System.arraycopy(readAheadByteArray, 0, tmp, 0, readAheadByteCount);
            }

            readAheadByteArray = tmp;
        }

        // Saves offset, position and peek for reset; fillBuf keeps the bytes from this offset when
        // it compacts, so they stay replayable.
        markedReadAheadOffset = readAheadOffset;
        markedCurrPos = currPos;
        markedPeek = peek;
    }

    public void reset() throws IOException {
        if( markedReadAheadOffset < 0 ) {
            throw new IOException("reset to invalid mark");
        }

        // The mark is kept, so reset can be called again to return to the same spot.
        readAheadOffset = markedReadAheadOffset;
        currPos = markedCurrPos;
        peek = markedPeek;
    }

    /**
     * Tries to make numBytes unread bytes available, capped at the buffer size, and returns how
     * many unread bytes are buffered, or -1 when none remain and the stream has ended.
     */
    private int fillBuf(int numBytes) throws IOException {
        if( numBytes > readAheadByteArray.length ) {
            numBytes = readAheadByteArray.length;
        }

        int bytesInBuf = readAheadByteCount - readAheadOffset;

        // Enough is already buffered, so the wrapped stream is not read.
        if( bytesInBuf >= numBytes ) {
            return bytesInBuf;
        }

        //  Not enough space at the end of the buffer?  Compact it.
        if( ((readAheadByteArray.length - readAheadOffset) < numBytes) && (readAheadOffset > 0) ) {
            //  If marked, then don't expand but drop buffer beneath mark.
            int offset = (markedReadAheadOffset > 0) ? markedReadAheadOffset : readAheadOffset;

            // Shifts the kept bytes to the front, e.g. with 2048 valid bytes and offset 1500,
            // bytes 1500..2047 move to 0..547 and the count becomes 548.
            readAheadByteCount -= offset;
            if( readAheadByteCount > 0 ) {
                System.arraycopy(readAheadByteArray, offset, readAheadByteArray, 0, readAheadByteCount);
            }

            //  Fixup our offsets.
            markedReadAheadOffset -= offset;
            // The mark moves by the same amount; an unset mark (-1) stays negative after that
            // subtraction, so it still reads as unset.
            readAheadOffset -= offset;
        }

        // Buffered mode reads into all the free space after the valid bytes.
        int toRead = readAheadByteArray.length - readAheadByteCount;
        if( !bufferInput ) {
            // Unbuffered mode reads only the missing bytes, so the wrapped stream is not read
            // further ahead than needed.
            toRead = numBytes - bytesInBuf;
        }

        while( toRead > 0 ) {
            int read = stm.read(readAheadByteArray, readAheadByteCount, toRead);
            if( read == -1 ) {
                // The stream ended: returns what is buffered, or -1 when nothing is.
                return (bytesInBuf == 0) ? -1 : bytesInBuf;
            }

            readAheadByteCount += read;
            bytesInBuf += read;
            toRead -= read;
        }

        return bytesInBuf;
    }

    public int read() throws IOException {
        // Reads through the tokenizer's own buffer, so a later nextToken continues after this
        // byte; the mask gives 0..255 instead of a negative byte.
        if( (readAheadByteCount <= readAheadOffset) && (fillBuf(1) < 0) ) {
            return -1;
        }

        currPos++;

        return readAheadByteArray[readAheadOffset++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        //  Make sure out buffer is big enough.
        if( b.length - off < len ) {
            len = b.length - off;    //  If not, then truncate.
        }

        int totalRead = 0;

        //  Still need to read more data?
        while( len > 0 ) {
            int availCount = readAheadByteCount - readAheadOffset;
            int bytesToCopy;

            //  Got enough in the buffer to fill the request?
            if( availCount > len ) {
                bytesToCopy = len;
            } else if( availCount > 0 ) {
                //  Copy whatever's in the buffer.
                bytesToCopy = availCount;
            } else {
                //  Need to read more...
                if( fillBuf(len) < 0 ) {
                    // Returns -1 only when no byte was copied; otherwise returns the short count.
                    if( totalRead == 0 ) {
                        totalRead = -1;
                    }
                    return totalRead;
                }

                bytesToCopy = readAheadByteCount - readAheadOffset;
                if( bytesToCopy > len ) {
                    bytesToCopy = len;
                }
            }

            System.arraycopy(readAheadByteArray, readAheadOffset, b, off, bytesToCopy);
            readAheadOffset += bytesToCopy;
            currPos += bytesToCopy;

            len -= bytesToCopy;
            totalRead += bytesToCopy;
            off += bytesToCopy;
        }

        return totalRead;
    }

    /**
     * Skips up to n bytes.
     */
    public long skip(long n) throws IOException {
        if( n > 0 ) {
            // At most one buffer's worth is skipped per call.
            int numBytes = n > readAheadByteArray.length ? readAheadByteArray.length : (int)n;
            int bytesInBuf = readAheadByteCount - readAheadOffset;

            if( bytesInBuf > numBytes ) {
                bytesInBuf = numBytes;
            }

            // Buffered bytes are skipped first without touching the wrapped stream, and the call
            // returns after them even if n is larger.
            if( bytesInBuf > 0 ) {
                readAheadOffset += bytesInBuf;
                currPos += bytesInBuf;
                return bytesInBuf;
            }

            if( markedReadAheadOffset >= 0 ) {
                //  Should only do a fillBuf if we have a mark set.
                //  Skipping past buffered data.
                if( fillBuf(numBytes) < 0 ) {
                    return -1;
                }

                // Going through the buffer keeps the skipped bytes behind the mark, so reset can
                // replay them.
                int toRead = readAheadByteCount - readAheadOffset;
                if( toRead > numBytes ) {
                    toRead = numBytes;
                }
                readAheadOffset += toRead;
                currPos += toRead;

                return toRead;
            } else {
                //  Mark not set, just use inner stream's skip.
                long skipped = stm.skip(n);
                // The buffer is empty here, so skipping on the wrapped stream keeps currPos in
                // step.
                currPos += skipped;
                return skipped;
            }
        }

        return 0;
    }

    private void accumulateToken() throws Exception {
        // Digits, '+', '-' and '.' carry R and start a number; '<' takes the angle-bracket path,
        // so only '>' and other bytes reach accumulateLiteral.
        if( (chartype[peek] & R) != 0 ) {
            accumulateNumber();
        } else {
            switch(peek) {
              case '/':
                    accumulateName();
                    break;
              case '(':
                    accumulateString();
                    break;
              case '<':
                    accumulateAngleBracketThing();
                    break;
              case EOF:
                    currType = EOF;
                    break;
              default:
                    accumulateLiteral();
            }
        }
    }

    /**
     * Reads a name into charBuf, stopping at any byte flagged N (whitespace, delimiters, '/', '%',
     * NUL, EOF) or after 127 characters; '#' followed by two hex digits is decoded, e.g. /A#20B
     * gives "A B".
     */
    private void accumulateName() throws Exception {
        charBufPos = 0;
        // Drops the leading '/'.
        nextByte();

        while (charBufPos < 127) {
            
            // '#' followed by two hex digits encodes a character.
            if ((chartype[peek] & N) != 0) {

                if (peek == '#')
                {
                    char ch;
                    nextByte();
                    ch = (char) ((nextHexDigit() << 4) + nextHexDigit());
                    // A decoded NUL is rejected, e.g. #00 throws.
                    if (ch == '\0') {
                        throw new Exception("unexpected token");
                    }
                    charBuf[charBufPos++] = ch;
                    continue;
                }
                else
                {
                    break;
                }
            }
            charBuf[charBufPos++] = (char)nextByte();
        }
        setNameValue(new String(charBuf, 0, charBufPos));
    }

    /**
     * Builds the integer and fraction parts as ints, e.g. -3.14 gives neg, intPortion 3,
     * fracPortion 14 and 2 fraction digits, so the value is -(3 + 14 * 0.01), cut to two places.
     */
    private void accumulateNumber() throws Exception {
        boolean hasDecimal = false;
        boolean done = false;
        boolean neg = false;
        int digitsPastDecimal = 0;
        int intPortion = 0;
        int fracPortion = 0;
        double etemp = 0;


        if (peek == '-') { // handle negative and -|
            // nextBytePeek consumes the '-' and returns the byte after it, so "-|" becomes a
            // literal; in every other case the number continues with the sign already consumed.
            if (nextBytePeek() == '|') {
                nextByte();
                setLiteralValue(NEGATIVE_BAR_LITERAL);
                return;
            }
            neg = true;
        } else if (peek == '+') {
            nextByte(); // skip '+'
        }

        loop: while (true) {
            switch (peek) {
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '0':
                if (hasDecimal) {
                    // Only the first nine fraction digits are kept, so fracPortion fits an int and
                    // tenPow stays in range; later digits are consumed and ignored, e.g.
                    // 0.1234567891 keeps 123456789.
                    if (++digitsPastDecimal < 10) {
                        fracPortion *= 10;
                        fracPortion += (nextByte() - '0');
                    }
                    else
                    {
                        --digitsPastDecimal;
                        nextByte();
                    }
                } else {
                    intPortion *= 10;
                    intPortion += (nextByte() - '0');
                }

                break;
            case '.':
                // A second '.' ends the number and is left for the next token, e.g. 1.2.3 gives
                // 1.2.
                if (hasDecimal) {
                    break loop;
                }

                nextByte(); // skip '.'
                hasDecimal = true;

                break;

                // Accommodate Type1 Syntax for scientific notation
            case 'e':
            case 'E':
                if (type1Syntax)
                {
                    int sign = 1;
                    nextByte();
                    if (peek == '-')
                    {
                        sign = -1;
                        nextByte();
                    }
                    else if (peek == '+')
                    {
                        nextByte();
                    }
                    // Exponent digits accumulate in a double, and Math.pow below applies the sign.
                    while (peek >= '0' && peek <= '9')
                    {
                        etemp = (10 * etemp) + (peek - '0');
                        nextByte();
                    }
                    double exp = java.lang.Math.pow(10, (sign > 0) ? etemp : -etemp);
                    double asDouble = intPortion;

                    asDouble += fracPortion * tenPow[digitsPastDecimal];

                    if (neg)
                    {
                        asDouble = -asDouble;
                    }

                    // e.g. "1.5e2" gives 150.0, trimmed to one decimal; "1.5e-2" gives 0.015, as a
                    // negative exponent adds its count of decimals.
                    setRealValue(truncateDouble(asDouble * exp, digitsPastDecimal + ((sign > 0) ? 0 : (int)etemp)));
                    return;
                }
                // Without Type1 syntax an 'e' ends the number and is left for the next token.
                done = true;
                break;

            default:
                done = true;
            }

            if (done) {
                break;
            }
        }

        // A '.' makes the token Real even with no fraction digits, e.g. "5." gives 5.0.
        if (hasDecimal) {
            double asDouble = intPortion;

            asDouble = asDouble + fracPortion * tenPow[digitsPastDecimal];

            if (neg) {
                asDouble = -asDouble;
            }

            setRealValue(truncateDouble(asDouble, digitsPastDecimal));
        } else {
            if (neg) {
                // Without a decimal point the value is an int built by repeated *10, so digits
                // beyond int range wrap around.
                setIntegerValue(-intPortion);
            } else {
                setIntegerValue(intPortion);
            }
        }
    }

    private void accumulateLiteral() throws Exception {
        charBufPos = 0;

        // A doubled '<' or '>' gives a two-character literal such as ">>"; a single one gives a
        // one-character literal.
        if ((peek == '<') || (peek == '>')) {
            char ch1 = (char)nextByte();
            charBuf[charBufPos++] = ch1;
            if (ch1 == peek) {
                charBuf[charBufPos++] = (char)nextByte();
            }
        } else {
            loop: while (true) {
                
                // Stops before any delimiter, whitespace, '%', '/' or end of input, leaving that
                // byte in peek.
                if ((chartype[peek] & E) != 0) {
                    break loop;
                }
                // Grows by 256 chars, so long keywords are collected whole.
                if (charBufPos == charBuf.length) {
                    charBuf = java.util.Arrays.copyOf(charBuf, charBufPos + 256);
                }
                charBuf[charBufPos++] = (char)nextByte();
            }
            // If nothing was collected, peek itself is a delimiter such as '[' or ')' and becomes
            // a one-character literal; at end of input there is no token, so EOFException is
            // thrown.
            if (charBufPos == 0) {
                if (peek == EOF) {
                    throw new EOFException();
                } else {
                    charBuf[charBufPos++] = (char)nextByte();
                }
            }
        }

        // optimize for single char case
        if (charBufPos == 1) {
            // Characters from '!' onward within the cache range map to a shared String; any other
            // character gets a new one.
            int idx = charBuf[0] - 0x0021;
            if ((idx >= 0) && (idx < oneCharLit.length)) {
                if (oneCharLit[idx] == null) {
                    oneCharLit[idx] = new String(charBuf, 0, charBufPos);
                }
                setLiteralValue(oneCharLit[idx]);
                return;
            }
        }
        
        setLiteralValue(new String(charBuf, 0, charBufPos));
    }

    private void accumulateAngleBracketThing() throws Exception {
        // Consumes the first '<'.
        nextByte();
        // the first '<' has been consumed
        if (peek == '<') {
            nextByte(); // consume the second '<'
            setLiteralValue(DOUBLE_ANGLE_LITERAL);
        } else {
            // a hex string
            setStringValue(accumulateHexString(), true);
        }
    }

    /**
     * Decodes hex digit pairs until '>', skipping whitespace and comments between digits; a lone
     * final digit is padded with zero, e.g. <ABC> gives 0xAB, 0xC0, and <> gives an empty array.
     */
    private byte[] accumulateHexString() throws Exception {
        byte[] buf = byteBuf;
        byteBufPos = 0;
        boolean done = false;
        while (!done) {
            skipWhite();
            if (peek == '>') {
                nextByte(); // skip >
                break;
            }
            int first = nextHexDigit();
            skipWhite();
            int second = 0;
            if (peek == '>') {
                nextByte(); // skip >
                done = true;
            } else {
                second = nextHexDigit();
            }
            // Grows a local copy by 1024 bytes; byteBuf itself keeps its original size.
            if (byteBufPos == buf.length) {
                byte[] tmp = new byte[buf.length + 1024];
                System.arraycopy(buf, 0, tmp, 0, buf.length);
                buf = tmp;
            }

            buf[byteBufPos++] = (byte)((first << 4) + second);
        }
        // Returns an exact-size copy, since buf is reused by later tokens.
        byte[] dest = new byte[byteBufPos];
        System.arraycopy(buf, 0, dest, 0, byteBufPos);
        return dest;
    }

    /**
     * Skips whitespace before the digit; a non-hex byte throws Exception, and end of input throws
     * EOFException.
     */
    private int nextHexDigit() throws Exception { // returns 0 to 15 (per hex)
        skipWhite();
        if (peek >= '0' && peek <= '9') {
            return (nextByte() - '0');

        } else if (peek >= 'A' && peek <= 'F') {
            return (nextByte() - 'A' + 10);

        } else if (peek >= 'a' && peek <= 'f') {
            return (nextByte() - 'a' + 10);

        } else if (peek == EOF) {
            throw new EOFException();

        } else {
            throw new Exception("unexpected token");

        }
    }

    /**
     * Collects a (...) string up to its closing ')'. Without Type1 syntax the first unescaped ')'
     * ends it. With Type1 syntax each unescaped '(' adds a nesting level, so (a(b)c) reads as
     * a(b)c. Escaped parentheses carry a flag from getEscapeChar, so they neither nest nor close.
     */
    private void accumulateString() throws Exception {
        byte[] dest;
        byte[] buf = byteBuf;
        nextByte(); // skip the leading '('
        byteBufPos = 0;
        int nestingLevel = 1;
        while (true) {
            int ch = nextStringByte();
            if (type1Syntax && (ch == '(')) {
                ++ nestingLevel;
            } else {
                if (ch == EOString) {
                    if (-- nestingLevel == 0) { 
                        break;
                    }
                }
            }

            if (byteBufPos >= buf.length) {
                byte[] tmp = new byte[buf.length + 256];
                System.arraycopy(buf, 0, tmp, 0, buf.length);
                buf = tmp;
            }
            // A ')' that closed an inner level is stored as ')', and the byte cast drops the
            // 0x020000 flag from escaped characters.
            buf[byteBufPos++] = (byte)(ch == EOString ? ')' : ch);
        }

        dest = new byte[byteBufPos];
        System.arraycopy(buf, 0, dest, 0, byteBufPos);

        setStringValue(dest, false);
    }

    /**
     * Returns a byte, EOString for an unescaped ')', or a decoded escape; a backslash before CR,
     * LF or CR LF continues the line, so backslash, CR, LF, 'a' yields 'a'.
     */
    private int nextStringByte() throws Exception { // reads one byte of a string
        do {
            int ch = nextByte();
            
            if (ch == EOF) {
                throw new EOFException();
            }

            if (ch == ')') {

                return  EOString;
            }

            if (ch != '\\') {
                return (ch);
            }
        } while (skipNewline()); // an escaped line break is skipped
        return getEscapeChar();
    }

    /**
     * Decodes the byte after a backslash: up to three octal digits, one of n r t b f, or any other
     * byte taken as itself with a flag bit.
     */
    private int getEscapeChar() throws Exception {
        if ((chartype[peek] & O) != 0) {
            // Octal
            return getOctalChar();
        }

        int result;
        int ch = nextByte();
        switch (ch) {
        case 'n':
            result = '\n';
            break;

        case 'r':
            result = '\r';
            break;

        case 't':
            result = '\t';
            break;

        case 'b':
            result = '\b';
            break;

        case 'f':
            result = '\f';
            break;

        case EOF:
            throw new EOFException();

        default:
            // Flag other escaped characters so they are not taken as
            // delimiters; the flag is dropped when stored as a byte.
            return (0x020000 | ch);
        }

        return result;
    }

    /**
     * Reads up to three octal digits and stops early at a non-octal byte, e.g. \101 gives 65, and
     * \7x gives 7 with x left unread.
     */
    private char getOctalChar() throws Exception {
        char result = 0;
        int charsRead = 0;
        while (true) {
            if (charsRead > 2 || (chartype[peek] & (O)) == 0) {
                break;
            }
            result <<= 3;
            result += nextByte() - '0';
            charsRead++;
        }
        return result;
    }

    /**
     * Skips whitespace and % comments until peek is a token byte; a comment ends at CR, LF, NUL or
     * end of input, and the loop then restarts, so whitespace and comments on the following lines
     * are skipped too.
     */
    public void skipWhite() throws Exception {
        whiteLoop: while (true) {
            if ((chartype[peek] & W) != 0) {
                nextByte();
                continue;
            }

            if (peek == '%') {
                // Each nextBytePeek consumes a byte, so a failed %%EOF match has already taken
                // part of the comment, which the line skip below would consume anyway.
                if (nextBytePeek() == '%' && nextBytePeek() == 'E' && nextBytePeek() == 'O' && nextBytePeek() == 'F')
                {
                    // consume EOF
                    nextByte();
                    // One line break may follow %%EOF; any other byte after it makes the next
                    // check throw.
                    skipNewline();
                    if (peek != EOF) 
                    {
                        throw new Exception("malformed FDF: %%EOF must be the last token");
                    }
                    else
                    {
                        // Signals end of input to nextToken, which turns it into an EOF token.
                        throw new EOFException();
                    }
                }
                // skip to the end of the line, testing the byte at hand first
                while ((chartype[peek] & C) == 0) {
                    nextByte();
                }
                continue;
            }

            return;
        }
    }

    /**
     * Advances the input past the next endstream keyword, reads the token
     * that follows it and returns the length of the skipped data, or -1 if
     * the keyword is not found.
     */
    public int skipEndstream() throws Exception {
        // Scanning starts at the byte in peek, which is the next unread byte in the buffer.
        int blockStart = currPos;
        int bufOffsetBeforeLoad;

        while (true) {
            // make sure there's at least enough bytes to read for the keyword
            // that we're looking for.
            if (readAheadByteCount - readAheadOffset < 9) {
                // Fewer than nine bytes left means the keyword cannot appear, so -1 is returned.
                if (fillBuf(9) < 9) {
                    return -1;
                }
                continue;
            }

            bufOffsetBeforeLoad = readAheadOffset;

            // Each compare advances the offset; a failed try restarts one byte after where it
            // began.
            if (readAheadByteArray[readAheadOffset++] == 'e'
                    && readAheadByteArray[readAheadOffset++] == 'n'
                    && readAheadByteArray[readAheadOffset++] == 'd'
                    && readAheadByteArray[readAheadOffset++] == 's'
                    && readAheadByteArray[readAheadOffset++] == 't'
                    && readAheadByteArray[readAheadOffset++] == 'r'
                    && readAheadByteArray[readAheadOffset] == 'e'
                    && readAheadByteArray[readAheadOffset + 1] == 'a'
                    && readAheadByteArray[readAheadOffset + 2] == 'm') {

                // make the offsets match, skip the keyword, and advance the
                // stream
                readAheadOffset += 3;
                // Adds all nine keyword bytes to currPos, so blockLen below is the count of bytes
                // before the keyword, e.g. blockStart 100 and the keyword at 140 give currPos 149
                // and blockLen 40.
                currPos += (readAheadOffset - bufOffsetBeforeLoad);

                // length of the skipped data without the keyword
                int blockLen = currPos - blockStart - 9;

                // the token following endstream needs to
                // be read into the tokenizer's reader.
                nextToken();

                // The raw scan left peek stale; nextToken's loadPeek resynced it before the
                // following token was read.
                return blockLen;
            }

            // keep scanning
            readAheadOffset = bufOffsetBeforeLoad + 1;
            // Only the starting byte counts as consumed before the match is retried one position
            // later.
            currPos++;
        }
    }

    /**
     * This function scans to the next token.
     */
    public void skipToToken() throws Exception {
        loadPeek();

        // Skips any byte flagged E, C or N (whitespace, delimiters, '%', '/', '#', NUL) until an
        // ordinary byte or end of input; it does not parse comments or strings.
        loop: while ((chartype[peek] & (E | C | N)) != 0) {
            if (peek == EOF) {
                break loop;
            }
            nextByte();
        }
    }

    /**
     * ch must lie in 0..256, the chartype range, or the lookup throws.
     */
    public static boolean isHexDigit(int ch) {
        return ((chartype[ch] & X) != 0);
    }

    /**
     * Assumes ch is already a hex digit and does no checking, e.g. 'c' and 'C' both give 12.
     */
    public static int getHexValue(int ch) {
        if (ch < 'A') {
            return (ch - '0');
        } else if (ch < 'a') {
            return (ch - 'A' + 10);
        } else {
            return (ch - 'a' + 10);
        }
    }

    /**
     * Each setter records the type together with its value; the other value fields keep whatever
     * an earlier token left.
     */
    protected void setStringValue(byte[] s, boolean isHex) {
        if (isHex) {
            currType = HexString;
        } else {
            currType = String;
        }
        stringVal = s;
    }

    protected void setIntegerValue(int val) {
        currType = Integer;
        integerVal = val;
    }

    protected void setRealValue(double val) {
        currType = Real;
        realVal = val;
    }

    protected void setNameValue(String nameVal) {
        currType = Name;
        this.nameVal = nameVal;
    }

    protected void setLiteralValue(String literalVal) {
        currType = Literal;
        this.literalVal = literalVal;
    }

    //
    // The rest of this code is devoted to maintaing the peek byte.
    //

    private void loadPeek() throws IOException {
        // Once peek is EOF it is not reloaded here, even if the buffer has changed.
        if (peek == EOF) {
            return;
        }

        if ((readAheadByteCount <= readAheadOffset) && (fillBuf(1) < 0)) {
            peek = EOF;
            return;
        }

        // Looks without consuming: readAheadOffset still points at this byte.
        peek = readAheadByteArray[readAheadOffset] & 0xff;
    }

    /**
     * Consumes the peek byte and returns it.
     */
    private final int nextByte() throws IOException {
        // At EOF nothing advances and EOF is returned on every call, so loops that call nextByte
        // end on the EOF flags.
        int retval = peek;
        if (peek != EOF) {
            currPos++;
            readAheadOffset++;

            if ((readAheadByteCount <= readAheadOffset) && (fillBuf(1) < 0)) {
                peek = EOF;
                return retval;
            }

            peek = readAheadByteArray[readAheadOffset] & 0xff;
        }

        return (retval);
    }

    /**
     * Consumes the peek byte and returns the new peek byte.
     */
    protected int nextBytePeek() throws IOException {
        // Advances like nextByte but returns the byte after the consumed one; used for lookahead
        // such as '-|' and %%EOF.
        if (peek != EOF) {
            currPos++;
            readAheadOffset++;

            if ((readAheadByteCount <= readAheadOffset) && (fillBuf(1) < 0)) {
                peek = EOF;
                return peek;
            }

            peek = readAheadByteArray[readAheadOffset] & 0xff;
        }
        return (peek);
    }

    /**
     * Cuts the decimal text of value to the given number of fraction places without rounding, e.g.
     * 2.25 with 1 digit becomes "2.2" and then 2.2; scientific forms such as 1.0E-5, and values
     * with fewer places, are returned unchanged.
     */
    private double truncateDouble(double value, int digits) {
        String strVal = Double.toString(value);
        int dot = strVal.indexOf('.');
        int end = dot + 1 + digits;
        // exponent forms and values with fewer digits are left as they are
        if (dot < 0 || strVal.indexOf('E') >= 0 || end > strVal.length()) {
            return value;
        }
        strVal = strVal.substring(0, end);
        return Double.parseDouble(strVal);
    }

}
