package com.adobe.fdf.filters;

import com.adobe.fdf.fdfobjects.FDFFilter;

import java.io.InputStream;
import java.io.OutputStream;

public class FlateDecodeFilter extends FDFFilter {
  public FlateDecodeFilter(FilterParams d) { super(d); }
  public InputStream applyDecode(InputStream s) { 
    // A Predictor other than 1 adds a TIFFInputStream that undoes it on the inflated data. The
    // value must be an Integer or the cast throws ClassCastException.
    return (decodeParams != null
            && decodeParams.containsKey(FilterParams.Predictor_K)
            && ((Integer)decodeParams.get(FilterParams.Predictor_K)).intValue() != 1)
      ? new TIFFInputStream(new FlateInputStream(s), decodeParams)
      : new FlateInputStream(s);
    }
  public OutputStream applyEncode(OutputStream d) { return new FlateOutputStream(d); }
}
