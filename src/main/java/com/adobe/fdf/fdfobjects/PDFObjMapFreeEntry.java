/*
 * Free slot keeping its entry's first number as nextFree; it reports no offset and zero length.
 */
package com.adobe.fdf.fdfobjects;

class PDFObjMapFreeEntry extends PDFObjMapEntry
{
    int nextFree;
    PDFObjMapFreeEntry(int next, short g)
    {
        super(g);
        nextFree = next;
    }
    int getOffset() { return PDFObjMap.kIndirectObjectNotPresent; }
    int getLength() { return 0; }
}
