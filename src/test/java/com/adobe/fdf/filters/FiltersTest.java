package com.adobe.fdf.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.adobe.fdf.exceptions.FDFBadFDFException;
import com.adobe.fdf.fdfobjects.FDFArray;
import com.adobe.fdf.fdfobjects.FDFDict;
import com.adobe.fdf.fdfobjects.FDFFilter;
import com.adobe.fdf.fdfobjects.FDFInteger;
import com.adobe.fdf.fdfobjects.FDFName;
import com.adobe.fdf.fdfobjects.FDFNull;
import com.adobe.fdf.fdfobjects.FDFObj;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import org.junit.Test;

/** The stream filters, through the rules of a stream dictionary as FDFDict uses them. */
public class FiltersTest {

  private static final byte[] DATA = new byte[5000];
  static {
    for (int i = 0; i < DATA.length; i++)
      DATA[i] = (byte) (i % 7 == 0 ? i / 7 : i % 13 + i / 500);
  }

  private static FDFDict streamDict(FDFObj filter, FDFObj decodeParms) {
    FDFDict dict = new FDFDict("Filter", filter);
    if (decodeParms != null)
      dict.put("DecodeParms", decodeParms);
    return dict;
  }

  private static FDFDict params(String[] keys, int... values) {
    FDFObj[] objs = new FDFObj[values.length];
    for (int i = 0; i < values.length; i++)
      objs[i] = new FDFInteger(values[i]);
    return new FDFDict(keys, objs);
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1; )
      out.write(b);
    if (in.read(new byte[1], 0, 1) != -1)
      throw new AssertionError("data after the end");
    return out.toByteArray();
  }

  private static byte[] encode(FDFDict dict, byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OutputStream encoder = FDFFilter.applyEncodeFilters(FDFFilter.getFilterRules(dict), out);
    encoder.write(data);
    encoder.close();
    return out.toByteArray();
  }

  private static byte[] decode(FDFDict dict, byte[] data) throws Exception {
    return read(FDFFilter.applyDecodeFilters(FDFFilter.getFilterRules(dict), new ByteArrayInputStream(data)));
  }

  private static byte[] tiffEncode(OutputStream sink, ByteArrayOutputStream out, FilterParams params, byte[] data)
      throws IOException {
    OutputStream encoder = new TIFFOutputStream(sink, params);
    encoder.write(data);
    encoder.close();
    return out.toByteArray();
  }

  private static FilterParams filterParams(int predictor, int columns, int colors) {
    FilterParams params = new FilterParams();
    params.put(FilterParams.Predictor_K, predictor);
    params.put(FilterParams.Columns_K, columns);
    params.put(FilterParams.Colors_K, colors);
    return params;
  }

  @Test
  public void encodesAndDecodesEachFilter() throws Exception {
    FDFObj[] filters = {new FDFName("FlateDecode"), new FDFName("LZW"), new FDFName("RunLengthDecode"),
        new FDFName("ASCII85Decode"), new FDFArray(new FDFObj[] {new FDFName("A85"), new FDFName("Fl")}),
        new FDFArray(new FDFObj[] {new FDFName("RL"), new FDFName("LZWDecode")})};
    for (FDFObj filter : filters) {
      FDFDict dict = streamDict(filter, null);
      assertArrayEquals(filter.toString(), DATA, decode(dict, encode(dict, DATA)));
    }

    ByteArrayOutputStream hex = new ByteArrayOutputStream();
    OutputStream encoder = new ASCIIHexOutputStream(hex);
    encoder.write(DATA);
    encoder.close();
    assertArrayEquals(DATA, read(new ASCIIHexInputStream(new ByteArrayInputStream(hex.toByteArray()))));

    for (int predictor : new int[] {2, 10, 11, 12, 13, 14, 15}) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] encoded = tiffEncode(out, out, filterParams(predictor, 5, 3), DATA);
      assertArrayEquals("Predictor " + predictor, DATA,
          read(new TIFFInputStream(new ByteArrayInputStream(encoded), filterParams(predictor, 5, 3))));
    }
  }

  @Test
  public void undoesAPredictorUnderFlateOrLZW() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] flate = tiffEncode(new FlateOutputStream(out), out, filterParams(2, 4, 1), DATA);
    FDFDict dict = streamDict(new FDFName("FlateDecode"), params(new String[] {"Predictor", "Columns"}, 2, 4));
    assertArrayEquals(DATA, decode(dict, flate));

    out = new ByteArrayOutputStream();
    byte[] lzw = tiffEncode(new LZWOutputStream(out), out, filterParams(12, 6, 1), DATA);
    dict = streamDict(new FDFName("LZWDecode"), params(new String[] {"Predictor", "Columns"}, 12, 6));
    assertArrayEquals(DATA, decode(dict, lzw));
  }

  @Test
  public void usesLZWEarlyChange() throws Exception {
    byte[] file;
    try (InputStream in = getClass().getResourceAsStream("/lzw-earlychange0.bin")) {
      file = read(in);
    }
    byte[] expected = new byte[1024];
    for (int i = 0; i < expected.length; i++)
      expected[i] = (byte) i;
    FDFDict early0 = params(new String[] {"EarlyChange"}, 0);
    FilterParams params = new FilterParams();
    params.put(FilterParams.EarlyChange_K, 0);

    assertArrayEquals(expected, decode(streamDict(new FDFName("LZWDecode"), early0), file));
    assertArrayEquals(expected, read(new LZWInputStream(new ByteArrayInputStream(file), params)));
    assertArrayEquals(file, encode(streamDict(new FDFName("LZWDecode"), early0), expected));
    // DecodeParms pair with the filters by index
    FDFDict chain = streamDict(new FDFArray(new FDFObj[] {new FDFName("A85"), new FDFName("LZW")}),
        new FDFArray(new FDFObj[] {FDFNull.getFDFNull(), early0}));
    assertArrayEquals(expected, decode(chain, encode(chain, expected)));
    assertArrayEquals(file, decode(streamDict(new FDFName("A85"), null), encode(chain, expected)));
  }

  @Test
  public void writesPNGRowTagsAsTheyAre() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] encoded = tiffEncode(out, out, filterParams(12, 4, 1),
        new byte[] {1, 11, 21, 31, 41, 51, 61, 71, 81, 91, 101, 111});

    assertArrayEquals(new byte[] {2, 1, 11, 21, 31, 2, 40, 40, 40, 40, 2, 40, 40, 40, 40}, encoded);
    assertArrayEquals(new byte[] {1, 11, 21, 31, 41, 51, 61, 71, 81, 91, 101, 111},
        read(new TIFFInputStream(new ByteArrayInputStream(encoded), filterParams(12, 4, 1))));
    // data that ends right after a row tag, or a row with an unknown tag, ends the output there
    for (byte tag : new byte[] {2, 9})
      assertArrayEquals(new byte[] {1, 11, 21, 31}, read(new TIFFInputStream(
          new ByteArrayInputStream(new byte[] {2, 1, 11, 21, 31, tag}), filterParams(12, 4, 1))));
  }

  @Test
  public void decodesWithTheFourArgumentTIFFInputStream() throws Exception {
    assertArrayEquals(new byte[] {1, 3, 6, 10, 5},
        read(new TIFFInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}), 256, 256,
            filterParams(2, 4, 1))));
  }

  @Test
  public void flateAgreesWithZlib() throws Exception {
    FDFDict dict = streamDict(new FDFName("FlateDecode"), null);
    Inflater inflater = new Inflater();
    inflater.setInput(encode(dict, DATA));
    byte[] inflated = new byte[DATA.length + 1];
    assertEquals(DATA.length, inflater.inflate(inflated));
    assertEquals(true, inflater.finished());

    for (int level : new int[] {0, 1, 9}) {
      for (byte[] data : new byte[][] {DATA, "hello".getBytes(StandardCharsets.ISO_8859_1)}) {
        Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        byte[] deflated = new byte[data.length + 100];
        int n = deflater.deflate(deflated);
        assertArrayEquals("level " + level, data, decode(dict, java.util.Arrays.copyOf(deflated, n)));
      }
    }
  }

  @Test
  public void matchesKnownEncodings() throws Exception {
    byte[] text = "Man \0\0\0\0Ma".getBytes(StandardCharsets.ISO_8859_1);
    FDFDict a85 = streamDict(new FDFName("ASCII85Decode"), null);
    assertEquals("9jqo^z9jn~>", new String(encode(a85, text), StandardCharsets.ISO_8859_1).trim());
    assertArrayEquals(text, decode(a85, "9jqo^ z\n9jn~>".getBytes(StandardCharsets.ISO_8859_1)));

    byte[] runs = {2, 'a', 'b', 'c', (byte) 253, 'x', (byte) 128};
    FDFDict runLength = streamDict(new FDFName("RL"), null);
    assertArrayEquals(runs, encode(runLength, "abcxxxx".getBytes(StandardCharsets.ISO_8859_1)));
    assertArrayEquals("abcxxxx".getBytes(StandardCharsets.ISO_8859_1), decode(runLength, runs));

    assertArrayEquals(new byte[] {0x3c, (byte) 0xa5, 0x70},
        read(new ASCIIHexInputStream(new ByteArrayInputStream("3c A5\n70>".getBytes(StandardCharsets.ISO_8859_1)))));
  }

  @Test
  public void reportsDamagedStreamsAndFilters() throws Exception {
    Object[][] damaged = {{"ASCII85Decode", "9jqo^x~>"}, {"ASCII85Decode", "9jqo^"}, {"RunLengthDecode", "\2ab"},
        {"FlateDecode", "x\u009c\u00ff\u00ff\u00ff"}, {"FlateDecode", "x\u009c\1\2"}, {"LZWDecode", "\u0080\u000b"}};
    for (Object[] each : damaged) {
      FDFDict dict = streamDict(new FDFName((String) each[0]), null);
      dict.attachStream(((String) each[1]).getBytes(StandardCharsets.ISO_8859_1));
      assertThrows(each[0] + " " + each[1], FDFBadFDFException.class, dict::getFilteredStream);
    }
    assertThrows(FilterDataFormatException.class,
        () -> read(new ASCIIHexInputStream(new ByteArrayInputStream("3cG>".getBytes(StandardCharsets.ISO_8859_1)))));

    assertThrows(FDFBadFDFException.class, () -> FDFFilter.getFilterRules(streamDict(new FDFName("JBIG2Decode"), null)));
    assertThrows(FDFBadFDFException.class,
        () -> FDFFilter.getFilterRules(streamDict(new FDFArray(new FDFObj[] {new FDFInteger(1)}), null)));
    FDFDict plain = new FDFDict("Length", new FDFInteger(3));
    plain.attachStream(new byte[] {1, 2, 3});
    assertArrayEquals(new byte[] {1, 2, 3}, plain.getFilteredStream());
  }
}
