/*
 * Base type for stream filters, plus the static logic that turns a dictionary's Filter/F and
 * DecodeParms/DP entries into an ordered filter chain. getFilterRules maps each filter name, full
 * or abbreviated, to an instance through handleOneFilter. buildDecodeParms copies the known decode
 * parameters into a FilterParams. applyDecodeFilters and applyEncodeFilters then wrap a stream
 * with those instances in array order.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.exceptions.FDFBadFDFException;
import com.adobe.fdf.filters.ASCII85DecodeFilter;
import com.adobe.fdf.filters.FilterParams;
import com.adobe.fdf.filters.FlateDecodeFilter;
import com.adobe.fdf.filters.LZWDecodeFilter;
import com.adobe.fdf.filters.RunLengthDecodeFilter;
import com.adobe.fdf.util.UnexpectedTypeException;

import java.io.InputStream;
import java.io.OutputStream;

abstract public class FDFFilter {
    private static final String DecodeParms_K = "DecodeParms";
    private static final String DP_K = "DP";
    private static final String Filter_K = "Filter";
    private static final String F_K = "F";
    /**
     * These are lookup lists for FDFDict.get(String[]), so the full key is tried before the
     * abbreviated one.
     */
    private static final String[] inlineFilterKeys = { Filter_K, F_K };
    private static final String[] inlineDecodeKeys = { DecodeParms_K, DP_K };

    private static final String A85_K = "A85";
    private static final String ASCII85Decode_K = "ASCII85Decode";
    private static final String Fl_K = "Fl";
    private static final String FlateDecode_K = "FlateDecode";
    private static final String LZW_K = "LZW";
    private static final String LZWDecode_K = "LZWDecode";
    private static final String RL_K = "RL";
    private static final String RunLengthDecode_K = "RunLengthDecode";

    protected FilterParams decodeParams;

    FDFFilter() { this.decodeParams = new FilterParams(); }
    
    public FDFFilter(FilterParams params){
        this.decodeParams = params; }

    abstract public OutputStream applyEncode(OutputStream s);
    
    abstract public InputStream applyDecode(InputStream s);
    
    /**
     * rules[0] wraps the raw stream and each later rule wraps the previous result, so bytes read
     * out pass through rules[0] first. An empty array returns s unchanged.
     */
    public static InputStream applyDecodeFilters(FDFFilter[] rules, InputStream s) {
        InputStream result = s;
        for (int i = 0; i < rules.length; i++)
            result = rules[i].applyDecode(result);
        return result; }
        
    /**
     * The wrapping order is the same as for decoding, so a write goes through the last rule first
     * and rules[0] last before reaching s.
     */
    public static OutputStream applyEncodeFilters(FDFFilter[] rules, OutputStream s) {
        OutputStream result = s;
        for (int i = 0; i < rules.length; i++)
            result = rules[i].applyEncode(result);
        return result; }

    public static FDFFilter[] getFilterRules(FDFDict dict) throws FDFBadFDFException {
        FDFObj fil = dict.get(inlineFilterKeys);
	// An absent filter comes back as FDFNull and yields an empty chain, as does any value that is
	// neither Name nor Array.
	if (fil.type() != FDFObjStore.Name &&
            fil.type() != FDFObjStore.Array) return new FDFFilter[0];
        FDFFilter[] result = null;
        FDFObj dec = dict.get(inlineDecodeKeys);
        // DecodeParms counts as present unless it is null or absent.
        boolean decode = ! dec.isNull();
        try {
            if (fil.type() == FDFObjStore.Name) {
                result = new FDFFilter[1];
                result[0] = handleOneFilter(fil.nameValue(), dict, dec); }
            else if (fil.type() == FDFObjStore.Array) {
                FDFArray filArr = fil.arrayValue();
                // Parameters pair with filters by index. A shorter DecodeParms array gives FDFNull
                // for the trailing filters, which then keep default parameters.
                FDFArray decArr = (decode)? dec.arrayValue(): null;
                result = new FDFFilter[filArr.size()];
                for (int i = 0, len = result.length; i < len; i++)
                    result[i] =
                        handleOneFilter(filArr.get(i).nameValue(), dict,
                                        (decode)? decArr.get(i): null); } }
        catch (UnexpectedTypeException ute) {
            // Type mismatches raised by the value accessors, such as a non-name array entry,
            // become FDFBadFDFException.
            throw new FDFBadFDFException("malformed Filter / DecodeParams specification"); }
        return result; }

    private static FDFFilter handleOneFilter(String atom, FDFDict streamDict, FDFObj params)
        throws FDFBadFDFException, UnexpectedTypeException {
        FDFFilter result = null;
        FilterParams fp = new FilterParams();
        // ASCII85 and RunLength never receive decode parameters, while LZW and Flate get theirs
        // from buildDecodeParms. Unrecognised names throw.
        if (atom.equals(ASCII85Decode_K) || atom.equals(A85_K))
            result = new ASCII85DecodeFilter(fp);
        else if (atom.equals(LZWDecode_K) || atom.equals(LZW_K))
            result = new LZWDecodeFilter(buildDecodeParms(fp, streamDict, params));
        else if (atom.equals(FlateDecode_K) || atom.equals(Fl_K))
            result = new FlateDecodeFilter(buildDecodeParms(fp, streamDict, params));
        else if (atom.equals(RunLengthDecode_K) || atom.equals(RL_K))
            result = new RunLengthDecodeFilter(fp);
        else
            throw new FDFBadFDFException("unknown filter: " + atom);
        return result; }

    private static FDFObj getParam(FDFDict fd, String key) {
        // Returns Java null, not FDFNull, for an absent key, so callers can skip that key.
        return (fd.hasKey(key))? fd.get(key): null; }

    private static FilterParams buildDecodeParms(FilterParams fp, FDFDict streamDict, FDFObj dec)
      throws FDFBadFDFException, UnexpectedTypeException {
        // With no DecodeParms, or a null entry, fp is returned untouched and the stream-dictionary
        // BitsPerComponent fallback is not consulted either.
        if (dec != null) {
            if (dec.isNull()) return fp;
            FDFDict d = dec.dictValue();
            FDFObj predictor = getParam(d, FilterParams.Predictor_K);
            // Each known parameter is copied only when present, boxed as an Integer from
            // integerValue().
            if (predictor != null) fp.put(FilterParams.Predictor_K, new Integer(predictor.integerValue()));
            FDFObj columns = getParam(d, FilterParams.Columns_K);
            if (columns != null) fp.put(FilterParams.Columns_K, new Integer(columns.integerValue()));
            FDFObj earlyChange = getParam(d, FilterParams.EarlyChange_K);
            if (earlyChange != null) fp.put(FilterParams.EarlyChange_K, new Integer(earlyChange.integerValue()));
            FDFObj colors = getParam(d, FilterParams.Colors_K);
            if (colors != null) fp.put(FilterParams.Colors_K, new Integer(colors.integerValue()));
            FDFObj bpc = getParam(d, FilterParams.BitsPerComponent_K); // in the DecodeParms dict
            if (bpc != null)
                fp.put(FilterParams.BitsPerComponent_K, new Integer(bpc.integerValue()));
            else {
                // For example, DecodeParms without BitsPerComponent, on a stream dictionary
                // holding /BitsPerComponent 8, yields 8.
                if (streamDict.hasKey(FilterParams.BitsPerComponent_K)) // only if not in Decode parms dict
                    fp.put(FilterParams.BitsPerComponent_K, new Integer(streamDict.get(FilterParams.BitsPerComponent_K).integerValue())); } }
        return fp; } }
