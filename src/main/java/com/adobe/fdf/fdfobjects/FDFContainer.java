package com.adobe.fdf.fdfobjects;

// FDFObj's which contain other FDFObj's
// are called Containers.
// There are 2 container types in FDF:
// Arrays and Dictionaries.

public abstract class FDFContainer extends FDFObj { 
    /**
     * True when obj equals a held element or value; nested containers are not searched.
     */
    abstract public boolean contains(FDFObj obj); }
