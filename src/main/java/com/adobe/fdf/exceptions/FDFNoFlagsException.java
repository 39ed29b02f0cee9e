package com.adobe.fdf.exceptions;

/**
* Entry for the field missing 
*/
public class FDFNoFlagsException extends FDFException {
	/**
	 * Exception used when a field's flags entry is missing.
	 */
	public FDFNoFlagsException(){
		super();
	}
	public FDFNoFlagsException(String details){
		super(details);
	}
}
