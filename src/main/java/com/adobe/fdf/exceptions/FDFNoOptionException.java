package com.adobe.fdf.exceptions;

/**
* Entry for the field missing 
*/
public class FDFNoOptionException extends FDFException {
	/**
	 * Exception used when a field's options entry is missing.
	 */
	public FDFNoOptionException(){
		super();
	}
	public FDFNoOptionException(String details){
		super(details);
	}
}
