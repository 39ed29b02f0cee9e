package com.adobe.fdf.util;

/**
 * Exception thrown when an xref table or stream appears to be
 * damaged.
 */
public class BadXRefTableException extends Exception {
}
