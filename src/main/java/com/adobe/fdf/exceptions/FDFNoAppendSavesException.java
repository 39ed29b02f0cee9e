package com.adobe.fdf.exceptions;

/**
* Entry for the field missing 
*/
public class FDFNoAppendSavesException extends FDFException {
	/**
	 * Exception used when the appended saves entry is missing.
	 */
	public FDFNoAppendSavesException(){
		super();
	}
	public FDFNoAppendSavesException(String details){
		super(details);
	}
}
