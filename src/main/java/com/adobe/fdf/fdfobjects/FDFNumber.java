/*
 * Abstract base for numeric FDF values, readable as float or double.
 */
package com.adobe.fdf.fdfobjects;

public abstract class FDFNumber extends FDFObj { 
    public abstract float floatValue();

    public abstract double doubleValue(); }
