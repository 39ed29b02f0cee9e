package com.adobe.fdf.exceptions;

/**
* misc class of FDF exception
*/
public class FDFValueIsArrayException extends FDFException {
	/**
	 * Exception used when a field value is an array rather than a single value.
	 */
	public FDFValueIsArrayException(){
		super();
	}
	public FDFValueIsArrayException(String details){
		super(details);
	}
}
