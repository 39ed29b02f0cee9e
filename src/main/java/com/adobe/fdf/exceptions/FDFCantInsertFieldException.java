package com.adobe.fdf.exceptions;

/**
* Thrown when a field cannot be inserted
*/
public class FDFCantInsertFieldException extends FDFException {
	/**
	 * Exception used when a field cannot be inserted.
	 */
	public FDFCantInsertFieldException(){
		super();
	}
	public FDFCantInsertFieldException(String details){
		super(details);
	}
}
