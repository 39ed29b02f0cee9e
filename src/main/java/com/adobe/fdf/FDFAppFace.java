package com.adobe.fdf;

/**
 * Three button appearance faces, numbered 0 to 2. Each value stands for one appearance key.
 */
public interface FDFAppFace {

	/**
	 * Typed constant for "N" button face, the initial state of the buttons appearance.
	 **/						
	public static final short FDFNormalAP	= 0;
	
	/**
	 * Typed constant for "R" button face, when the cursor enters a button's active area.
	 **/						
	public static final short FDFRolloverAP	= 1;
	
	/**
	 * Typed constant for "D" button face, when the mouse button is pressed inside a button's active area.
	 **/						
	public static final short FDFDownAP		= 2;
	
}
