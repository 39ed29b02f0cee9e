/*
 * Checks the lower-level rules that FDFDoc's jobs depend on: array entries placed at a given
 * index, empty appearance streams, a backward search in RandomAccessFileInputStream that spans
 * several buffer reads, Tokenizer byte counts and exponent parsing, and escaping in strings and
 * names. Most tests save a document, read it back through reopen, and compare either the values or
 * the saved text.
 */
package com.adobe.fdf;

import static com.adobe.fdf.FDFTestSupport.pdf;
import static com.adobe.fdf.FDFTestSupport.reopen;
import static com.adobe.fdf.FDFTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fdf.util.RandomAccessFileInputStream;
import com.adobe.fdf.util.Tokenizer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the jobs of FDFDoc rest on: where entries land and how they are written. */
public class FDFDocRulesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void placesArrayEntriesAtTheirIndex() throws Exception {
    FDFDoc doc = new FDFDoc();
    // Setting only ID index 1 leaves index 0 empty, and it reads back as null. Setting index 0
    // later keeps index 1.
    doc.SetID(1, new byte[] {7});
    FDFDoc read = reopen(doc);
    assertNull(read.GetID(0));
    assertArrayEquals(new byte[] {7}, read.GetID(1));
    read.SetID(0, new byte[] {5});
    assertArrayEquals(new byte[] {7}, reopen(read).GetID(1));

    // Options set out of order still land at their own indexes, so after index 2 is set first
    // there are three entries.
    doc.SetOpt("c", 2, "third", null);
    doc.SetOpt("c", 0, "first", null);
    doc.SetOpt("c", 1, "second", null);
    read = reopen(doc);
    assertEquals(3, read.GetOptNumElem("c"));
    assertEquals("second", read.GetOpt("c", 1)[0]);
    assertEquals("third", read.GetOpt("c", 2)[0]);
  }

  @Test
  public void savesAnEmptyAppearanceStream() throws Exception {
    FDFDoc doc = new FDFDoc();
    // An empty appearance stream is saved with /Length 0. It survives export to a PDF and import
    // back as a down face with nothing before the CR ahead of endstream.
    doc.SetAP("box", FDFAppFace.FDFNormalAP, null, pdf(tmp.getRoot(), ""), 1);
    assertTrue(text(doc).contains("/Length 0 /Type /XObject"));

    File out = tmp.newFile("off.pdf");
    reopen(doc).GetAP("box", FDFAppFace.FDFNormalAP, out.getPath());
    FDFDoc again = new FDFDoc();
    again.SetAP("box", FDFAppFace.FDFDownAP, null, out.getPath(), 1);
    assertTrue(text(again).contains("stream\r\n\rendstream"));
  }

  @Test
  public void searchesAFileBackwardAcrossReads() throws Exception {
    byte[] data = new byte[3000];
    System.arraycopy("needle".getBytes(StandardCharsets.ISO_8859_1), 0, data, 100, 6);
    data[1980] = 'n'; // the start of the pattern, where the second read's carried bytes end
    File file = tmp.newFile("search.bin");
    Files.write(file.toPath(), data);
    RandomAccessFileInputStream in = new RandomAccessFileInputStream(file.getPath());
    // With a 1024-byte buffer and a search that runs backward, the 3000-byte file takes several
    // reads. The lone n at 1980 must not count as a match, and the hit is returned as offset 100
    // from the file start.
    assertEquals(100, in.findString("needle", -1, -1, false, 1024));
    in.close();
  }

  @Test
  public void tokenizerCountsSkippedBytesAndReadsExponents() throws Exception {
    Tokenizer skipping = new Tokenizer(new ByteArrayInputStream("abcdefgh".getBytes(StandardCharsets.ISO_8859_1)));
    // skip both returns the number of bytes it passed over and adds them to numBytesConsumed.
    assertEquals(3, skipping.skip(3));
    assertEquals(3, skipping.numBytesConsumed());

    // With both flags true, 1.5e-2 is read as a real with an exponent, giving 0.015.
    Tokenizer type1 = new Tokenizer(new ByteArrayInputStream("1.5e-2 ".getBytes(StandardCharsets.ISO_8859_1)), true, true);
    type1.nextToken();
    assertEquals(0.015, type1.realValue(), 0);
  }

  @Test
  public void keepsSpecialCharactersOfStringsAndNames() throws Exception {
    // The value mixes PDF delimiters, a backslash, control characters, Latin-1 characters and NUL,
    // and it is padded past 200 characters.
    StringBuilder value = new StringBuilder("(a) \\b\n\r\t\b\f \u00e9\u00ff\0 ");
    while (value.length() < 200)
      value.append("long value ");
    FDFDoc doc = new FDFDoc();
    doc.SetValue("f", value.toString());
    doc.SetAS("f", "On Off#/x");
    FDFDoc read = reopen(doc);

    // In the saved name, space, # and / are written as #20, #23 and #2F, and reading the name
    // turns them back.
    assertTrue(text(doc).contains("/AS /On#20Off#23#2Fx "));
    assertEquals(value.toString(), read.GetValue("f"));
    assertEquals("On Off#/x", read.getStore().getFdfDict().get("Fields").arrayValue().get(0)
        .dictValue().get("AS").nameValue());
  }
}
