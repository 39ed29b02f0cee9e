package com.adobe.fdf;

/**
 * Selectors for the keys of a field or document entry, numbered 0 to 20. "F" appears twice, for
 * the file (2) and for the annotation flags (8), and only the number tells them apart.
 */
public interface FDFItem {

	/**
	 * Flag for the "V" key, or the field's value
	 **/
	public static final short FDFValue 		= 0;
	/**
	 * Flag for the "Status" key
	 **/
	public static final short FDFStatus 	= 1;
	/**
	 * Flag for the "F" key, or the file specification
	 **/
	public static final short FDFFile 		= 2;
	/**
	 * Flag for the "ID" key, or the file identifier array
	 **/
	public static final short FDFID 		= 3;
	/**
	 * Flag for the "Opt" key, or the choice field's options array
	 **/
	public static final short FDFOpt 		= 4;
	/**
	 * Flag for the "Ff" key, or the field's flags value
	 **/
	public static final short FDFFf 		= 5;
	/**
	 * Flag for the "SetFf" key, or the field's 'Set Field Flags' value
	 **/
	public static final short FDFSetFf 		= 6;
	/**
	 * Flag for the "ClrFf" key, or the field's 'Clear Field Flags' value
	 **/
	public static final short FDFClearFf 	= 7;
	/**
	 * Flag for the "F" key, or the annotation flags value
	 **/
	public static final short FDFFlags 		= 8;
	/**
	 * Flag for the "SetF" key, or the 'Set Flags' value
	 **/
	public static final short FDFSetF 		= 9;
	/**
	 * Flag for the "ClrF" key, or the 'Clear Flags' value
	 **/
	public static final short FDFClrF 		= 10;
	/**
	 * Flag for the "AP" key, or the field's annotation appearances, e.g. "N" is the initial state of the button appearance.
	 **/
	public static final short FDFAP 		= 11;
	/**
	 * Flag for the "AS" key, or the field's appearance state
	 **/
	public static final short FDFAS 		= 12;
	/**
	 * Flag for the "A" key, or the field's Action
	 **/
	public static final short FDFAction 	= 13;
	/**
	 * Flag for the "AA" key, or the field's Additional Actions
	 **/
	public static final short FDFAA 		= 14;

	/**
	 * Flag for the "APRef" key, or the field's appearance reference
	 **/
	public static final short FDFAPRef 		= 15;
	/**
	 * Flag for the "IF" key, or the field's icon fit
	 **/
	public static final short FDFIF 		= 16;
	/**
	 * Flag for the target frame name
	 **/
	public static final short FDFTargetFrame 	= 17;
	/**
	 * Flag for the text string encoding value
	 **/
	public static final short FDFEncoding 	= 18;
	/**
	 * Flag for the JavaScript key, or the JavaScript string
	 **/
	public static final short FDFJavaScript = 19;
	
	/**
	 * Flag for the appended saves
	 **/
	public static final short FDFAppendSaves = 20;
	
}
