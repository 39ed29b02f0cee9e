/*
 * Exercises each public job of FDFDoc as a caller would: creating and saving, opening, field
 * values and options, flags, actions, appearance settings, document entries, JavaScript,
 * templates, embedded FDFs, attachments, appended saves, appearance import and export, and removal
 * of items. Most tests set entries on a new document, pass it through FDFTestSupport.reopen, and
 * then check either the getters or the saved text that text or flat returns. The two tests that
 * use ATTACHMENTS each parse it afresh, so neither sees the other's changes.
 */
package com.adobe.fdf;

import static com.adobe.fdf.FDFTestSupport.flat;
import static com.adobe.fdf.FDFTestSupport.parse;
import static com.adobe.fdf.FDFTestSupport.pdf;
import static com.adobe.fdf.FDFTestSupport.reopen;
import static com.adobe.fdf.FDFTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.adobe.fdf.exceptions.FDFIncompatibleFDFException;
import com.adobe.fdf.fdfobjects.FDFDict;
import com.adobe.fdf.fdfobjects.FDFObjStore;
import com.adobe.fdf.fdfobjects.FDFString;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test for each job of FDFDoc, used as a caller uses it. */
public class FDFDocTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Field att points to stream object 2, whose /Subtype name text#2Fplain reads as text/plain. The
   * /Differences entry points to stream 3, which holds the eight bytes %FDF-1.2.
   */
  private static final String ATTACHMENTS = "%FDF-1.2\n1 0 obj\n"
      + "<< /FDF << /Fields [ << /T (att) /V << /F (dir/note.txt) /EF << /F 2 0 R >> >> >> ]"
      + " /Differences 3 0 R >> >>\nendobj\n"
      + "2 0 obj\n<< /Length 5 /Subtype /text#2Fplain >>\nstream\nhello\nendstream\nendobj\n"
      + "3 0 obj\n<< /Length 8 >>\nstream\n%FDF-1.2\nendstream\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n";

  @Test
  public void createsAndSavesAnFDF() throws Exception {
    assertEquals("5.0", FDFDoc.GetVersion());
    FDFDoc doc = new FDFDoc();
    doc.SetValue("name", "Jane");
    File file = tmp.newFile("new.fdf");
    doc.Save(file.getPath());
    // Saving to a path, to a stream and to a byte array must give identical bytes, and those bytes
    // start with the FDF header and a CR line end.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    doc.Save(out);
    byte[] saved = doc.Save();

    assertTrue(new String(saved, StandardCharsets.ISO_8859_1).startsWith("%FDF-1.2\r"));
    assertArrayEquals(saved, out.toByteArray());
    assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
    assertEquals("Jane", new FDFDoc(saved).GetValue("name"));
  }

  @Test
  public void opensAnFDFFromBytesStreamOrFile() throws Exception {
    FDFDoc doc = new FDFDoc();
    doc.SetValue("a", "1");
    doc.SetValue("b.c", "2");
    byte[] saved = doc.Save();
    File file = tmp.newFile("in.fdf");
    Files.write(file.toPath(), saved);
    Set<String> names = new HashSet<>(Arrays.asList("a", "b.c"));

    // The stream constructor is given both the exact length and a length 100 bytes too long. Both
    // open the document, so a length that reaches past the end of the data is tolerated.
    FDFDoc[] opened = {new FDFDoc(saved), new FDFDoc(file.getPath()),
        new FDFDoc(new ByteArrayInputStream(saved), saved.length),
        new FDFDoc(new ByteArrayInputStream(saved), saved.length + 100)};
    for (FDFDoc each : opened) {
      assertEquals(names, new HashSet<>(Arrays.asList(each.GetFieldNames())));
      Set<String> iterated = new HashSet<>();
      // GetFieldNameIterator returns a raw Iterator, so each name is cast to String.
      for (Iterator it = each.GetFieldNameIterator(); it.hasNext(); )
        iterated.add((String) it.next());
      assertEquals(names, iterated);
      assertEquals("2", each.GetValue("b.c"));
    }

    // a stream without mark support, and an empty comment line
    InputStream plain = new ByteArrayInputStream(saved);
    // The anonymous stream overrides only read(), so markSupported keeps InputStream's false. The
    // store therefore has to parse without mark and reset.
    FDFObjStore store = new FDFObjStore(new InputStream() {
      public int read() throws IOException { return plain.read(); }
    });
    assertEquals(2, store.getFdfDict().get("Fields").arrayValue().size());
    // A lone % line before the first object is a comment and is skipped.
    assertEquals("v", parse("%FDF-1.2\n%\n1 0 obj\n<< /FDF << /Fields [ << /T (f) /V (v) >> ] >> >>\nendobj\n"
        + "trailer\n<< /Root 1 0 R >>\n%%EOF\n").GetValue("f"));
  }

  @Test
  public void setsAndReadsFieldValues() throws Exception {
    FDFDoc doc = new FDFDoc();
    // Dotted names build a field tree, with a and b becoming parents that hold kids. That is why
    // the saved text has /T (a) followed directly by /Kids.
    doc.SetValue("a.b.c", "x");
    // Non-Latin text must survive the save and the reopen.
    doc.SetValue("a.b.d", "\u65e5\u672c \u00e9");
    doc.SetValues("list", new String[] {"one", "two"});
    FDFDoc read = reopen(doc);

    assertTrue(text(doc).contains("/T (a)/Kids"));
    assertEquals("x", read.GetValue("a.b.c"));
    assertEquals("\u65e5\u672c \u00e9", read.GetValue("a.b.d"));
    assertEquals("two", read.GetNthValue("list", 1));
    // GetNthValue with -1 on a single-valued field returns that one value.
    assertEquals("x", read.GetNthValue("a.b.c", -1));
    // A hex string value is read as the bytes it spells out.
    assertEquals("Hello", parse("%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [ << /T (h) /V <48656C6C6F> >> ] >> >>\n"
        + "endobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n").GetValue("h"));
  }

  @Test
  public void readsValuesInTheCodePageThatEncodingNames() throws Exception {
    // Each row gives the /Encoding name, the Java charset name for the same code page, and the
    // text. The text's bytes in that charset are written as octal escapes, so the literal string
    // carries the code-page bytes unchanged.
    String[][] pages = {{"Shift-JIS", "SJIS", "\u65e5\u672c\u8a9e"}, {"GBK", "GBK", "\u4e2d\u6587"},
        {"BigFive", "Big5", "\u4e2d\u6587"}, {"UHC", "Cp949", "\ud55c\uad6d\uc5b4"}};
    for (String[] page : pages) {
      StringBuilder value = new StringBuilder();
      for (byte b : page[2].getBytes(Charset.forName(page[1])))
        value.append("\\").append(Integer.toOctalString(b & 0xff));
      FDFDoc doc = parse("%FDF-1.2\n1 0 obj\n<< /FDF << /Encoding /" + page[0]
          + " /Fields [ << /T (f) /V (" + value + ") >> ] >> >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n");
      // GetValue decodes those bytes in the code page that /Encoding names.
      assertEquals(page[0], page[2], doc.GetValue("f"));
    }
    // read first in PDFDocEncoding, then in a code page
    FDFString value = new FDFString("\u65e5".getBytes(Charset.forName("SJIS")), false);
    value.stringValue();
    assertEquals("\u65e5", value.stringValue(FDFString.CP_JAPANESE));
  }

  @Test
  public void setsAndReadsChoiceOptions() throws Exception {
    FDFDoc doc = new FDFDoc();
    doc.SetOpt("choice", 0, "e1", "Shown 1");
    doc.SetOpt("choice", 1, "e2", null);
    FDFDoc read = reopen(doc);

    assertEquals(2, read.GetOptNumElem("choice"));
    assertArrayEquals(new String[] {"e1", "Shown 1"}, read.GetOpt("choice", 0));
    // An option set without a shown text reads back with an empty string in the second slot.
    assertArrayEquals(new String[] {"e2", ""}, read.GetOpt("choice", 1));
  }

  @Test
  public void setsAndReadsFieldFlags() throws Exception {
    FDFDoc doc = new FDFDoc();
    // Each flag item gets a distinct value from 1 to 6, so the saved text shows which key each
    // item writes and in what order.
    short[] ids = {FDFItem.FDFFf, FDFItem.FDFFlags, FDFItem.FDFSetFf, FDFItem.FDFClearFf,
        FDFItem.FDFSetF, FDFItem.FDFClrF};
    for (int i = 0; i < ids.length; i++)
      doc.SetFlags("f", ids[i], i + 1);
    FDFDoc read = reopen(doc);

    // Only Ff and Flags are read back here; the set and clear items are checked in the saved text.
    assertEquals(1, read.GetFlags("f", FDFItem.FDFFf));
    assertEquals(2, read.GetFlags("f", FDFItem.FDFFlags));
    assertTrue(text(doc).contains("/Ff 1 /F 2 /SetFf 3 /ClrFf 4 /SetF 5 /ClrF 6 "));
  }

  @Test
  public void setsAnActionForEachTrigger() throws Exception {
    FDFDoc doc = new FDFDoc();
    // Triggers 0 to 9 each get a script named after their number, so the expected text below shows
    // which key each trigger maps to.
    for (short trigger = 0; trigger <= 9; trigger++)
      doc.SetJavaScriptAction("js", trigger, "t" + trigger);
    doc.SetSubmitFormAction("a", FDFActionTrigger.FDFUp, "http://h/s", 4);
    doc.SetSubmitByNameAction("b", FDFActionTrigger.FDFUp, "http://h/n", 0, new String[] {"x"});
    doc.SetResetFormAction("c", FDFActionTrigger.FDFUp);
    doc.SetResetByNameAction("d", FDFActionTrigger.FDFUp, 1, new String[] {"y"});
    doc.SetImportDataAction("e", FDFActionTrigger.FDFUp, "d.fdf");
    doc.SetGoToAction("f", FDFActionTrigger.FDFUp, "dest", true);
    doc.SetGoToRAction("g", FDFActionTrigger.FDFUp, "dest", false, "o.pdf", true, false);
    doc.SetURIAction("h", FDFActionTrigger.FDFUp, "http://h/u", true);
    doc.SetNamedAction("i", FDFActionTrigger.FDFUp, "NextPage");
    doc.SetHideAction("j", FDFActionTrigger.FDFUp, "x", false);
    doc.SetStateAction("k", FDFActionTrigger.FDFUp, "x", "On");
    String saved = flat(reopen(doc));

    // Inside /AA, triggers 0, 1, 2 and 4 become E, X, D and F, and triggers 5 to 9 become V, K, C,
    // Fo and Bl. Trigger 3 is written as the field's own /A instead.
    assertTrue(saved.contains("/T (js)/AA << /E << /S /JavaScript /JS (t0)>> /X << /S /JavaScript /JS (t1)>> "
        + "/D << /S /JavaScript /JS (t2)>> /F << /S /JavaScript /JS (t4)>> "));
    assertTrue(saved.contains("/V << /S /JavaScript /JS (t5)>> /K << /S /JavaScript /JS (t6)>> "
        + "/C << /S /JavaScript /JS (t7)>> /Fo << /S /JavaScript /JS (t8)>> /Bl << /S /JavaScript /JS (t9)>> >> "
        + "/A << /S /JavaScript /JS (t3)>> >>"));
    // GoTo writes its destination as a name, while GoToR here writes it as a string. SubmitByName
    // with flags 0 writes no /Flags, whereas ResetByName with 1 writes /Flags 1.
    String[] actions = {"/A << /S /SubmitForm /F (http://h/s)/Flags 4 >>",
        "/A << /S /SubmitForm /F (http://h/n)/Fields [ (x)] >>",
        "/A << /S /ResetForm >>", "/A << /S /ResetForm /Flags 1 /Fields [ (y)] >>",
        "/A << /S /ImportData /F (d.fdf)>>", "/A << /S /GoTo /D /dest >>",
        "/A << /S /GoToR /D (dest)/F (o.pdf)/NewWindow false >>",
        "/A << /S /URI /URI (http://h/u)/IsMap true >>", "/A << /S /Named /N /NextPage >>",
        "/A << /S /Hide /T (x)/H false >>", "/A << /S /SetState /T (x)/AS (On)>>"};
    for (String action : actions)
      assertTrue(action, saved.contains(action));
  }

  @Test
  public void setsAppearanceSettings() throws Exception {
    FDFDoc doc = new FDFDoc();
    doc.SetAS("b", "On");
    // The factor 0.0005 is saved as 0.00050, FDFTooBig as /SW /B, and false as /S /A. The rollover
    // face is saved as /R and the down face as /D, and an APRef without a file spec writes only
    // /Name.
    doc.SetIF("b", FDFScaleWhen.FDFTooBig, false, 0.0005, 1.0);
    doc.SetAPRef("b", FDFAppFace.FDFRolloverAP, new FDFFileSpec("t.pdf"), "tmpl");
    doc.SetAPRef("b", FDFAppFace.FDFDownAP, null, "tmpl2");

    assertTrue(flat(reopen(doc)).contains("/AS /On /IF << /A [ 0.00050 1.0 ] /SW /B /S /A >> "
        + "/APRef << /R << /F (t.pdf)/Name (tmpl)>> /D << /Name (tmpl2)>> >> "));
  }

  @Test
  public void setsAndReadsDocumentEntries() throws Exception {
    FDFDoc doc = new FDFDoc();
    doc.SetFDFVersion("1.4");
    doc.SetStatus("done");
    doc.SetTargetFrame("_top");
    doc.SetID(0, new byte[] {1, 2});
    doc.SetID(1, new byte[] {(byte) 0xff});
    doc.SetFile("form.pdf");
    FDFDoc read = reopen(doc);

    assertEquals("1.4", read.GetFDFVersion());
    assertEquals("done", read.GetStatus());
    assertEquals("form.pdf", read.GetFile());
    assertArrayEquals(new byte[] {1, 2}, read.GetID(0));
    assertArrayEquals(new byte[] {(byte) 0xff}, read.GetID(1));
    assertTrue(text(read).contains("/Target (_top)"));

    // SetFileEx with a plain spec gives the same path back from GetFile. The full spec writes a
    // dictionary with /FS, /DOS, /ID and /V, with the backslash doubled inside the saved string.
    doc.SetFileEx(new FDFFileSpec("other.pdf"));
    assertEquals("other.pdf", reopen(doc).GetFile());
    doc.SetFileEx(new FDFFileSpec("URL", "http://h/f.pdf", null, "C:\\f.pdf", null, "id1", "id2", true));
    assertTrue(flat(reopen(doc)).contains(
        "/F << /F (http://h/f.pdf)/FS /URL /DOS (C:\\\\f.pdf)/ID [ (id1)(id2)] /V true >> "));
    // Setting the version back to 1.2 after 1.4 is kept.
    doc.SetFDFVersion("1.2");
    assertEquals("1.2", reopen(doc).GetFDFVersion());
  }

  @Test
  public void addsDocumentJavaScript() throws Exception {
    StringBuilder longScript = new StringBuilder();
    // The script is grown past 256 characters. It is saved as the indirect object 2 0 R with
    // FlateDecode, while the short Before script stays inline with its parentheses escaped.
    while (longScript.length() <= 256)
      longScript.append("var x = 1;\n");
    FDFDoc doc = new FDFDoc();
    doc.AddDocJavaScript("init", "var a = 1;");
    doc.SetOnImportJavaScript("before();", true);
    doc.SetOnImportJavaScript(longScript.toString(), false);
    FDFDoc read = reopen(doc);

    assertTrue(flat(read).contains("/JavaScript << /Doc [ (init)(var a = 1;)] /Before (before\\(\\);)/After 2 0 R >>"));
    FDFDict after = read.getStore().getFdfDict().get("JavaScript").dictValue().get("After").dictValue();
    assertEquals("FlateDecode", after.get("Filter").nameValue());
    assertEquals(longScript.toString(), new String(after.getFilteredStream(), StandardCharsets.ISO_8859_1));
  }

  @Test
  public void addsTemplates() throws Exception {
    // The first template gets a file spec and Rename false, and the field x set after it is saved
    // under that template's /Fields object. The second template has neither.
    FDFDoc doc = new FDFDoc();
    doc.AddTemplate(true, new FDFFileSpec("t.pdf"), "page1", false);
    doc.SetValue("x", "1");
    doc.AddTemplate(false, null, "page2", true);
    FDFDoc read = reopen(doc);

    assertTrue(flat(read).contains("<< /TRef << /F (t.pdf)/Name (page1)>> /Rename false /Fields 4 0 R >> "
        + "<< /TRef << /Name (page2)>> >> "));
    assertThrows(FDFIncompatibleFDFException.class, read::GetFieldNames);
  }

  @Test
  public void embedsFDFsAndOpensThem() throws Exception {
    FDFDoc inner = new FDFDoc();
    inner.SetValue("secret", "42");
    FDFDoc outer = new FDFDoc();
    // The same inner document is embedded twice, once under a password and once without. The saved
    // text marks encryption with /EncryptionRevision 1, and each index opens with its own
    // password.
    outer.EmbedFDF(inner, "pw");
    outer.EmbedFDF(inner, null);
    FDFDoc read = reopen(outer);

    assertTrue(text(read).contains("/EncryptionRevision 1"));
    assertEquals("42", read.OpenFromEmbedded(0, "pw").GetValue("secret"));
    assertEquals("42", read.OpenFromEmbedded(1, null).GetValue("secret"));
  }

  @Test
  public void extractsAnAttachment() throws Exception {
    FDFDoc doc = parse(ATTACHMENTS);
    String prefix = tmp.getRoot().getPath() + File.separator;
    // The directory part of dir/note.txt is dropped, so the file lands at prefix plus note.txt.
    // The result gives the absolute path and the MIME type taken from /Subtype.
    String[] result = doc.ExtractAttachment("att", prefix, true);

    assertArrayEquals(new String[] {new File(prefix + "note.txt").getAbsolutePath(), "text/plain"}, result);
    assertEquals("hello", new String(Files.readAllBytes(new File(result[0]).toPath()), StandardCharsets.ISO_8859_1));
  }

  @Test
  public void extractsAppendedSaves() throws Exception {
    FDFDoc doc = parse(ATTACHMENTS);
    File file = tmp.newFile("diff.fdf");
    // The bytes of the /Differences stream are written to the file exactly as they are.
    doc.ExtractAppendSaves(file.getPath());

    assertEquals("%FDF-1.2", new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
  }

  @Test
  public void importsAndExportsAppearancesAsPDF() throws Exception {
    FDFDoc doc = new FDFDoc();
    String page = pdf(tmp.getRoot(), "0 0 1 rg 10 10 50 50 re f");
    doc.SetAP("btn", FDFAppFace.FDFNormalAP, null, page, 1);
    // On Linux, /proc/self/fd holds one link for each open descriptor, and none may point to the
    // PDF once SetAP has returned.
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
      String real = new File(page).getCanonicalPath();
      assertFalse("the PDF file is released", fds.anyMatch(fd -> {
        try { return Files.readSymbolicLink(fd).toString().equals(real); } catch (IOException e) { return false; }
      }));
    }
    String saved = text(doc);
    // The imported page becomes a Form XObject with BBox 0 0 200 100, and its content is copied
    // byte for byte.
    assertTrue(saved.contains("/Subtype /Form /BBox [ 0 0 200 100 ] /FormType 1 "));
    assertTrue(saved.contains("stream\r\n0 0 1 rg 10 10 50 50 re f\rendstream"));

    File out = tmp.newFile("ap.pdf");
    // GetAP writes the appearance out as a PDF 1.4 file, and that file imports again with the same
    // content, this time as the down face /D.
    reopen(doc).GetAP("btn", FDFAppFace.FDFNormalAP, out.getPath());
    assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-1.4\r"));
    FDFDoc again = new FDFDoc();
    again.SetAP("btn", FDFAppFace.FDFDownAP, null, out.getPath(), 1);
    assertTrue(text(again).contains("stream\r\n0 0 1 rg 10 10 50 50 re f\rendstream"));
    assertTrue(text(again).contains("/AP << /D 2 0 R >>"));
  }

  @Test
  public void removesEachItem() throws Exception {
    // Field f and the document together carry every removable key, each with a minimal value.
    String fdf = "%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [ << /T (f) /V (v) /Opt [ (o) ] /Ff 1 /SetFf 1 /ClrFf 1"
        + " /F 1 /SetF 1 /ClrF 1 /AP << >> /AS /On /A << >> /AA << >> /APRef << >> /IF << >> >> ]"
        + " /Status (s) /F (file) /ID [ <01> <02> ] /Target (t) /Encoding /GBK /JavaScript << >>"
        + " /Differences << >> >> >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n";
    // keys[item] is the entry that RemoveItem removes for that item. F appears twice: as the
    // document's file at item 2 and as the field's flags at item 8.
    String[] keys = {"V", "Status", "F", "ID", "Opt", "Ff", "SetFf", "ClrFf", "F", "SetF", "ClrF", "AP",
        "AS", "A", "AA", "APRef", "IF", "Target", "Encoding", "JavaScript", "Differences"};
    // Items 1, 2, 3 and 17 to 20 are document entries; the rest belong to field f.
    Set<Integer> docItems = new HashSet<>(Arrays.asList(1, 2, 3, 17, 18, 19, 20));
    // Each item runs on a fresh parse. The combined size of the two dictionaries must drop by
    // exactly one, so RemoveItem takes out nothing else; for item 8, for example, only the field's
    // /F goes and the document's /F stays.
    for (short item = 0; item <= 20; item++) {
      FDFDoc doc = parse(fdf);
      FDFDict docDict = doc.getStore().getFdfDict();
      FDFDict field = docDict.get("Fields").arrayValue().get(0).dictValue();
      FDFDict owner = docItems.contains((int) item) ? docDict : field;
      int fieldSize = field.size(), docSize = docDict.size();
      doc.RemoveItem("f", item);

      assertFalse(keys[item], owner.hasKey(keys[item]));
      assertEquals(keys[item], fieldSize + docSize - 1, field.size() + docDict.size());
    }
  }
}
