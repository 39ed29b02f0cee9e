package com.adobe.fdf.exceptions;

/**
* misc class of FDF exception
*/
public class FDFNoMoreFDFsException extends FDFException {
	/**
	 * Exception used when no more FDF documents remain.
	 */
	public FDFNoMoreFDFsException(){
		super();
	}
	public FDFNoMoreFDFsException(String details){
		super(details);
	}
}
