/*
 * Exception holding an int expected type, 0 when built without an argument; no member of the class
 * reads it back.
 */
package com.adobe.fdf.util;

public class UnexpectedTypeException extends Exception {
    private int expectedType;

    public UnexpectedTypeException() {
        this.expectedType = 0;
    }
    
    public UnexpectedTypeException(int expectedType) {
        this.expectedType = expectedType;
    }
}
