package com.adobe.fdf.exceptions;

/**
* misc class of FDF exception
*/
public class FDFNoAPException extends FDFException {
	/**
	 * Exception used when a field has no appearance entry.
	 */
	public FDFNoAPException(){
		super();
	}
	public FDFNoAPException(String details){
		super(details);
	}
}
