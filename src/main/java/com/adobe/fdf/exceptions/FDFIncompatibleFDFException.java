package com.adobe.fdf.exceptions;

/**
* misc class of FDF exception
*/
public class FDFIncompatibleFDFException extends FDFException {
	/**
	 * Exception for an FDF that is not compatible with the operation.
	 */
	public FDFIncompatibleFDFException(){
		super();
	}
	public FDFIncompatibleFDFException(String details){
		super(details);
	}
}
