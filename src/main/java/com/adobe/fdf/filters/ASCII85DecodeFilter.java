/*
 * Wraps streams in ASCII85 codecs: applyDecode returns an ASCII85InputStream over the source, and
 * applyEncode returns an ASCII85OutputStream over the destination.
 */
package com.adobe.fdf.filters;

import com.adobe.fdf.fdfobjects.FDFFilter;

import java.io.InputStream;
import java.io.OutputStream;

public class ASCII85DecodeFilter extends FDFFilter {
  public ASCII85DecodeFilter(FilterParams d) { super(d); }
  public InputStream applyDecode(InputStream s) { return new ASCII85InputStream(s); }
  public OutputStream applyEncode(OutputStream d) {return new ASCII85OutputStream(d); }
}
