package com.adobe.fdf;

/**
 * Ten trigger codes, 0 through 9. Each value stands for one trigger key, so existing numbers must
 * not be reordered or reused.
 */
public interface FDFActionTrigger {

	/**
	 * Typed constant for "E" action trigger, when the cursor enters a field's active area.
	 **/
	public static final short FDFEnter 		= 0;
	/**
	 * Typed constant for "X" action trigger, when the cursor exits a field's active area.
	 **/						
	public static final short FDFExit 		= 1;

	/**
	 * Typed constant for "D" action trigger, when the mouse button is pressed inside a field's active area.
	 **/						
	public static final short FDFDown 		= 2;

	/**
	 * Typed constant for "U" action trigger, when the mouse button is released inside a field's active area.
	 **/						
	public static final short FDFUp			= 3;

	/**
	 * Typed constant for "Fo" action trigger, before the field is formatted to display its value.
	 **/						
	public static final short FDFFormat		= 4;

	/**
	 * Typed constant for "V" action trigger, when the fields value changes.
	 **/						
	public static final short FDFValidate	= 5;

	/**
	 * Typed constant for "K" action trigger, when a keystroke is received by a field.
	 **/						
	public static final short FDFKeystroke	= 6;

	/**
	 * Typed constant for "C" action trigger, when the field needs to recalculate its value.
	 **/						
	public static final short FDFCalculate	= 7;
	
	/**
	 * Typed constant for "onfocus" action trigger, when the field gains input focus.
	 **/						
	public static final short FDFOnFocus	= 8;
	
	/**
	 * Typed constant for "onblur" action trigger, when the field loses input focus.
	 **/						
	public static final short FDFOnBlur		= 9;
	
}
