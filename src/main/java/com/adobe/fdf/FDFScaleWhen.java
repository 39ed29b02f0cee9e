package com.adobe.fdf;

/**
 * Annotation scaling modes, numbered 0 to 3, from always scaling to never scaling.
 */
public interface FDFScaleWhen {

	/**
	 * Typed constant for the Annotation scaling, when the structure always scales.
	 **/						
	public static final short FDFAlways = 0;
	/**
	 * Typed constant for the Annotation scaling, when the structure scales only when it is smaller than the structures rectangle.
	 **/						
	public static final short FDFTooSmall = 1;
	/**
	 * Typed constant for the Annotation scaling, when the structure scales only when it is larger than the structures rectangle.
	 **/						
	public static final short FDFTooBig = 2;
	/**
	 * Typed constant for the Annotation scaling, when the structure never scales.
	 **/						
	public static final short FDFNever = 3;

}
