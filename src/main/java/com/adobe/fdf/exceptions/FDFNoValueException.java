package com.adobe.fdf.exceptions;

/**
* Entry for the field missing 
*/
public class FDFNoValueException extends FDFException {
	/**
	 * Exception used when a field's value entry is missing.
	 */
	public FDFNoValueException(){
		super();
	}
	public FDFNoValueException(String details){
		super(details);
	}
}
