/*
 * In-use slot with a file offset; length stays -1 until PDFObjMap.computeLengths sets it from the
 * next offset.
 */
package com.adobe.fdf.fdfobjects;

class PDFObjMapInUseEntry extends PDFObjMapEntry
{
    int offset;
    int length;
    private int id;
    PDFObjMapInUseEntry(int loc, int ref, short g)
    {
        super(g);
        id = ref;
        offset = loc;
        length = -1;
    }

    void setLength(int len) { length = len; }

    int getOffset() { return offset; }

    int getLength() { return length; }
}
