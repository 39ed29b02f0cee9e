/*
 * Adds run-length coding to FDFFilter by wrapping streams in the run-length decoder or encoder;
 * neither stream receives the params.
 */
package com.adobe.fdf.filters;

import com.adobe.fdf.fdfobjects.FDFFilter;

import java.io.InputStream;
import java.io.OutputStream;

public class RunLengthDecodeFilter extends FDFFilter
{
  public RunLengthDecodeFilter(FilterParams p)
  {
      super(p);
  }

  public InputStream  applyDecode( InputStream input )    {
    return new RunLengthInputStream(input);
  }
  public OutputStream applyEncode( OutputStream output )  {
    return new RunLengthOutputStream(output);
  }

}
