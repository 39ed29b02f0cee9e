package com.adobe.fdf.filters;

import com.adobe.fdf.fdfobjects.FDFFilter;

import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("unused")
public class LZWDecodeFilter extends FDFFilter {

	public LZWDecodeFilter(FilterParams dp) {
		super(dp);
	}

	@SuppressWarnings("null")
	public InputStream applyDecode(InputStream inp) {
		DecodeInputStream beInp = new LZWInputStream(inp, decodeParams);

		// Any Predictor value other than 1 adds the TIFF predictor stream over the LZW data; the
		// value must be an Integer.
		if (decodeParams != null && decodeParams.containsKey(FilterParams.Predictor_K)	&& ((Integer) (decodeParams.get(FilterParams.Predictor_K))).intValue() != 1) {
			beInp = new TIFFInputStream(beInp,decodeParams);
		}
		return beInp;
	}

	public OutputStream applyEncode(OutputStream inp) {
		return new LZWOutputStream(inp, decodeParams);
	}
}
