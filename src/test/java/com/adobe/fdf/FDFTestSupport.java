package com.adobe.fdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Helpers for the tests: the saved text of an FDF, a reopened copy, and small one-page PDF files.
 */
final class FDFTestSupport {

  static String text(FDFDoc doc) {
    // ISO-8859-1 maps each byte to one char, so no byte changes.
    return new String(doc.Save(), StandardCharsets.ISO_8859_1);
  }

  /** The saved text with each run of white space, such as a line break, as one space. */
  static String flat(FDFDoc doc) {
    return text(doc).replaceAll("\\s+", " ");
  }

  static FDFDoc reopen(FDFDoc doc) throws Exception {
    return new FDFDoc(doc.Save());
  }

  static FDFDoc parse(String fdf) throws Exception {
    return new FDFDoc(fdf.getBytes(StandardCharsets.ISO_8859_1));
  }

  /** Writes a one-page PDF whose page has the given content stream, with its own xref table. */
  static String pdf(File dir, String content) throws IOException {
    // The /Length counts chars, which equals bytes because the file is written as ISO-8859-1.
    String[] objs = {
      "<< /Type /Catalog /Pages 2 0 R >>",
      "<< /Type /Pages /Kids [ 3 0 R ] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [ 0 0 200 100 ] /Resources << >> /Contents 4 0 R >>",
      "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" };
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f\r\n");
    for (int i = 0; i < objs.length; i++) {
      // Taken before the object is appended, so each entry holds the byte offset of its "obj"
      // line; every entry is 20 bytes, hence the \r\n.
      xref.append(String.format("%010d 00000 n\r\n", pdf.length()));
      pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
    }
    // startxref gives the offset of the xref keyword.
    int start = pdf.length();
    pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
    File file = File.createTempFile("page", ".pdf", dir);
    Files.write(file.toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    return file.getPath();
  }
}
