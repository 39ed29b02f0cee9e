/*
 * Checks that each FDFDoc job reports its failure through the expected exception type: bad
 * arguments, missing fields or entries, insertions that clash with the field tree, wrong
 * passwords, documents of the wrong kind, PDF and file-system errors, and damaged FDF text.
 * Documents come from three sources: built in memory, parsed from literal FDF text through
 * FDFTestSupport.parse, or saved and read back through reopen. The template and embedded cases are
 * reopened before they are checked. Each test builds its own documents, so the temporary folder
 * rule is the only thing the tests share.
 */
package com.adobe.fdf;

import static com.adobe.fdf.FDFTestSupport.parse;
import static com.adobe.fdf.FDFTestSupport.pdf;
import static com.adobe.fdf.FDFTestSupport.reopen;
import static org.junit.Assert.assertThrows;

import com.adobe.fdf.exceptions.FDFBadFDFException;
import com.adobe.fdf.exceptions.FDFBadPDFException;
import com.adobe.fdf.exceptions.FDFBadParameterException;
import com.adobe.fdf.exceptions.FDFCantInsertFieldException;
import com.adobe.fdf.exceptions.FDFEmbeddedFDFsException;
import com.adobe.fdf.exceptions.FDFFieldNotFoundException;
import com.adobe.fdf.exceptions.FDFFileSysErrException;
import com.adobe.fdf.exceptions.FDFIncompatibleFDFException;
import com.adobe.fdf.exceptions.FDFInvalidPasswordException;
import com.adobe.fdf.exceptions.FDFNoAPException;
import com.adobe.fdf.exceptions.FDFNoAppendSavesException;
import com.adobe.fdf.exceptions.FDFNoFlagsException;
import com.adobe.fdf.exceptions.FDFNoMoreFDFsException;
import com.adobe.fdf.exceptions.FDFNoOptionException;
import com.adobe.fdf.exceptions.FDFNoValueException;
import com.adobe.fdf.exceptions.FDFValueIsArrayException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The error paths of FDFDoc's jobs. */
public class FDFDocErrorsTest {

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards; the PDF, output and extraction
   * files are made in it.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void rejectsBadParameters() throws Exception {
    // Field f is given a value first, so calls that name f refer to an existing field.
    FDFDoc doc = new FDFDoc();
    doc.SetValue("f", "v");
    Class<FDFBadParameterException> bad = FDFBadParameterException.class;
    // Each way to open a document refuses a null source, and the stream constructor also refuses a
    // length of 0 even when the stream holds a valid saved FDF.
    assertThrows(bad, () -> new FDFDoc((byte[]) null));
    assertThrows(bad, () -> new FDFDoc((InputStream) null, 10));
    assertThrows(bad, () -> new FDFDoc(new ByteArrayInputStream(doc.Save()), 0));
    assertThrows(bad, () -> new FDFDoc((String) null));
    // Saving to a null path or a null stream is refused as well.
    assertThrows(bad, () -> doc.Save((String) null));
    assertThrows(bad, () -> doc.Save((OutputStream) null));
    assertThrows(bad, () -> doc.GetValue(null));
    assertThrows(bad, () -> doc.SetValue(null, "v"));
    // An empty values array is refused, as is a null export value for an option.
    assertThrows(bad, () -> doc.SetValues("f", new String[0]));
    assertThrows(bad, () -> doc.SetOpt("f", 0, null, "shown"));
    // A negative option index is a bad parameter, not a missing option.
    assertThrows(bad, () -> doc.GetOpt("f", -1));
    // FDFAS is refused as a flag item, and FDFSetFf cannot be read back with GetFlags, although
    // FDFDocTest sets it through SetFlags.
    assertThrows(bad, () -> doc.SetFlags("f", FDFItem.FDFAS, 1));
    assertThrows(bad, () -> doc.GetFlags("f", FDFItem.FDFSetFf));
    // Trigger 10 is one past the range 0 to 9 that FDFDocTest uses for JavaScript actions.
    assertThrows(bad, () -> doc.SetJavaScriptAction("f", 10, "x"));
    // A null entry inside the field-name array is refused.
    assertThrows(bad, () -> doc.SetResetByNameAction("f", FDFActionTrigger.FDFUp, 0, new String[] {"a", null}));
    // A factor of 1.5 is refused, and so is a scale-when value of 4; FDFDocTest accepts factors of
    // 0.0005 and 1.0.
    assertThrows(bad, () -> doc.SetIF("f", FDFScaleWhen.FDFNever, true, 0.5, 1.5));
    assertThrows(bad, () -> doc.SetIF("f", 4, true, 0.5, 0.5));
    // Index 2 is refused, while indexes 0 and 1 are accepted in FDFDocTest.
    assertThrows(bad, () -> doc.GetID(2));
    // Version 2.0 is refused, while 1.2 and 1.4 are accepted in FDFDocTest.
    assertThrows(bad, () -> doc.SetFDFVersion("2.0"));
    // Face 3 is refused here, although a null file spec is accepted with FDFDownAP elsewhere;
    // SetAP refuses page 0, where page 1 works, and GetAP refuses face 5.
    assertThrows(bad, () -> doc.SetAPRef("f", (short) 3, null, "t"));
    assertThrows(bad, () -> doc.SetAP("f", FDFAppFace.FDFNormalAP, null, "x.pdf", 0));
    assertThrows(bad, () -> doc.GetAP("f", (short) 5, "x.pdf"));
    // Item 21 is one past the range 0 to 20 that removesEachItem covers.
    assertThrows(bad, () -> doc.RemoveItem("f", 21));
    // A negative embedded index, an empty output path and a null document to embed are each
    // refused.
    assertThrows(bad, () -> doc.OpenFromEmbedded(-1, null));
    assertThrows(bad, () -> doc.ExtractAppendSaves(""));
    assertThrows(bad, () -> doc.EmbedFDF(null, null));
  }

  @Test
  public void reportsMissingFieldsValuesFlagsAndOptions() throws Exception {
    // Field a has only a kid b, whose value is an array of two strings. Field n has an /Opt entry
    // that is a string rather than an array, and it has no /V and no flags.
    FDFDoc doc = parse("%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [ << /T (a) /Kids [ << /T (b) /V [ (1) (2) ] >> ] >>"
        + " << /T (n) /Opt (x) >> ] >> >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n");
    assertThrows(FDFFieldNotFoundException.class, () -> doc.GetValue("missing"));
    // The parent a has no /V of its own, yet it is reported as not found rather than as having no
    // value.
    assertThrows(FDFFieldNotFoundException.class, () -> doc.GetValue("a"));
    assertThrows(FDFFieldNotFoundException.class, () -> doc.RemoveItem("missing", FDFItem.FDFValue));
    // The single-value getter refuses b's array value. GetNthValue finds elements 0 and 1 only, so
    // index 2 has no value.
    assertThrows(FDFValueIsArrayException.class, () -> doc.GetValue("a.b"));
    assertThrows(FDFNoValueException.class, () -> doc.GetNthValue("a.b", 2));
    assertThrows(FDFNoValueException.class, () -> doc.GetValue("n"));
    assertThrows(FDFNoFlagsException.class, () -> doc.GetFlags("n", FDFItem.FDFFf));
    // A string /Opt is reported as no option.
    assertThrows(FDFNoOptionException.class, () -> doc.GetOpt("n", 0));
    assertThrows(FDFNoValueException.class, () -> doc.ExtractAttachment("n", null, false));
    // There is no /Differences entry, which extractsAppendedSaves relies on, so there are no
    // appended saves to extract.
    assertThrows(FDFNoAppendSavesException.class, () -> doc.ExtractAppendSaves(tmp.newFile().getPath()));
  }

  @Test
  public void refusesToInsertAFieldOverAnExistingOne() throws Exception {
    FDFDoc doc = new FDFDoc();
    doc.SetValue("a.b.c", "v");
    // Once a.b.c is a terminal field, a.b cannot also hold a value, and a.b.c cannot gain a kid d.
    assertThrows(FDFCantInsertFieldException.class, () -> doc.SetValue("a.b", "v"));
    assertThrows(FDFCantInsertFieldException.class, () -> doc.SetValue("a.b.c.d", "v"));
    // The same clash holds after a reopen, when flags are set on the parent a read from the saved
    // file.
    assertThrows(FDFCantInsertFieldException.class, () -> reopen(doc).SetFlags("a", FDFItem.FDFFf, 1));
  }

  @Test
  public void checksThePasswordOfAnEmbeddedFDF() throws Exception {
    FDFDoc inner = new FDFDoc();
    inner.SetValue("f", "v");
    FDFDoc outer = new FDFDoc();
    // The inner document is embedded under a password, and OpenFromEmbedded must be given that
    // same password.
    outer.EmbedFDF(inner, "secret");
    FDFDoc read = reopen(outer);
    assertThrows(FDFInvalidPasswordException.class, () -> read.OpenFromEmbedded(0, "wrong"));
    // A null password does not open a protected entry either.
    assertThrows(FDFInvalidPasswordException.class, () -> read.OpenFromEmbedded(0, null));
    // Index 1 is past the only embedded FDF.
    assertThrows(FDFNoMoreFDFsException.class, () -> read.OpenFromEmbedded(1, "secret"));
    // inner embeds nothing, so index 0 is already past the end.
    assertThrows(FDFNoMoreFDFsException.class, () -> inner.OpenFromEmbedded(0, null));
  }

  @Test
  public void templateDocumentsRefuseFieldAndFileCalls() throws Exception {
    FDFDoc doc = new FDFDoc();
    // AddTemplate makes a document of templates. Once reopened, it refuses field-name, option,
    // status, file, ID, JavaScript and embedding calls.
    doc.AddTemplate(true, null, "t", true);
    FDFDoc template = reopen(doc);
    Class<FDFIncompatibleFDFException> incompatible = FDFIncompatibleFDFException.class;
    assertThrows(incompatible, () -> template.GetFieldNameIterator());
    assertThrows(incompatible, () -> template.GetOptNumElem("f"));
    assertThrows(incompatible, () -> template.SetStatus("s"));
    assertThrows(incompatible, () -> template.SetFile("f.pdf"));
    assertThrows(incompatible, () -> template.SetID(0, new byte[1]));
    assertThrows(incompatible, () -> template.AddDocJavaScript("n", "s"));
    // A null field name makes RemoveItem address a document entry, and that is refused too.
    assertThrows(incompatible, () -> template.RemoveItem(null, FDFItem.FDFStatus));
    assertThrows(incompatible, () -> template.EmbedFDF(new FDFDoc(), null));
    // A template document cannot be embedded in another document.
    assertThrows(incompatible, () -> new FDFDoc().EmbedFDF(template, null));
    FDFDoc withFields = new FDFDoc();
    withFields.SetValue("f", "v");
    // In addsTemplates, a field set after a template is accepted and saved under that template's
    // /Fields. Here the field comes first, so AddTemplate is refused.
    assertThrows(incompatible, () -> withFields.AddTemplate(true, null, "t", true));
  }

  @Test
  public void documentsWithEmbeddedFDFsRefuseFieldCalls() throws Exception {
    FDFDoc doc = new FDFDoc();
    // Embedding even an empty FDF makes the reopened document refuse each field, action, template
    // and attachment call below with FDFEmbeddedFDFsException.
    doc.EmbedFDF(new FDFDoc(), null);
    FDFDoc outer = reopen(doc);
    Class<FDFEmbeddedFDFsException> embedded = FDFEmbeddedFDFsException.class;
    assertThrows(embedded, () -> outer.SetValue("f", "v"));
    assertThrows(embedded, () -> outer.GetValue("f"));
    assertThrows(embedded, () -> outer.SetFlags("f", FDFItem.FDFFf, 1));
    assertThrows(embedded, () -> outer.SetURIAction("f", FDFActionTrigger.FDFUp, "u", false));
    assertThrows(embedded, () -> outer.AddTemplate(true, null, "t", true));
    assertThrows(embedded, () -> outer.ExtractAttachment("f", null, false));
    // A document that holds embedded FDFs cannot itself be embedded.
    assertThrows(embedded, () -> new FDFDoc().EmbedFDF(outer, null));
  }

  @Test
  public void reportsPDFAndAppearanceErrors() throws Exception {
    FDFDoc doc = new FDFDoc();
    String page = pdf(tmp.getRoot(), "0 g");
    // Page 2 of the helper's PDF is refused as a bad PDF, while FDFDocTest imports page 1.
    assertThrows(FDFBadPDFException.class, () -> doc.SetAP("f", FDFAppFace.FDFNormalAP, null, page, 2));
    File notPdf = tmp.newFile("not.pdf");
    // An empty file with a .pdf name is a bad PDF, whereas a path that does not exist is a
    // file-system error.
    assertThrows(FDFBadPDFException.class, () -> doc.SetAP("f", FDFAppFace.FDFNormalAP, null, notPdf.getPath(), 1));
    String missing = new File(tmp.getRoot(), "missing.pdf").getPath();
    assertThrows(FDFFileSysErrException.class, () -> doc.SetAP("f", FDFAppFace.FDFNormalAP, null, missing, 1));
    doc.SetValue("f", "v");
    // The field exists but has no appearance, so GetAP reports FDFNoAPException.
    assertThrows(FDFNoAPException.class, () -> doc.GetAP("f", FDFAppFace.FDFNormalAP, missing));
  }

  @Test
  public void rejectsDamagedFDF() throws Exception {
    // This is a base FDF with one attachment field whose four-byte stream is declared FlateDecode.
    // Each of the first four assertions below damages one part of it.
    String fdf = "%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [ << /T (att) /V << /F (a.txt) /EF << /F 2 0 R >> >> >> ] >> >>"
        + "\nendobj\n2 0 obj\n<< /Length 4 /Filter /FlateDecode >>\nstream\nx\u009c\1\2\nendstream\nendobj\n"
        + "trailer\n<< /Root 1 0 R >>\n%%EOF\n";
    // A PDF header in place of the FDF header.
    assertThrows(FDFBadFDFException.class, () -> parse(fdf.replace("%FDF-1.2", "%PDF-1.4")));
    // Text cut off before the trailer.
    assertThrows(FDFBadFDFException.class, () -> parse(fdf.substring(0, fdf.indexOf("trailer"))));
    // The object before the trailer has lost its endobj.
    assertThrows(FDFBadFDFException.class, () -> parse(fdf.replace("endobj\ntrailer", "trailer")));
    // A header with no body at all.
    assertThrows(FDFBadFDFException.class, () -> parse("%FDF-1.2\n"));
    // The text itself parses, but extracting the attachment's stream is reported as a bad FDF
    // rather than as a file error.
    assertThrows(FDFBadFDFException.class,
        () -> parse(fdf).ExtractAttachment("att", tmp.getRoot().getPath() + File.separator, true));
    // Opening a path that does not exist is a file-system error, not a bad FDF.
    assertThrows(FDFFileSysErrException.class, () -> new FDFDoc(tmp.getRoot().getPath() + "/none.fdf"));
  }
}
