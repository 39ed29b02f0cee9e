/*
 * Base of one cross-reference slot, holding its generation number.
 */
package com.adobe.fdf.fdfobjects;

abstract class PDFObjMapEntry
{
    short gen;
    
    PDFObjMapEntry(short g)
    {
        gen = g;
    }
    
   abstract int getOffset();
   abstract  int getLength();
}
