/*
 * Exception that carries the offending token text in a public field.
 */
package com.adobe.fdf.util;

public class UnexpectedTokenException extends Exception {
    public String token;
    
    public UnexpectedTokenException(String token) {
        this.token = token;
    }
}
