package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.util.FDFByteArrayOutputStream;

/**
 * Marker placed on the parse stack where a dictionary, array or inline image
 * dictionary begins, so the matching end token can collect its elements.
 */

class PEMark extends FDFObj
{
    static final int Dict=1, Array=2, InlineImageDict=3;
    int markType;
    PEMark nextMark;
    int stackPos;
    
    PEMark(int type, int pos, PEMark nextM) 
    {
        markType = type;
        nextMark = nextM;
        stackPos = pos;
    }
    
    /**
     * -1 matches no object type. Any two marks compare equal, copy yields null and writing emits
     * nothing, since a mark only delimits elements on the parse stack.
     */
    public int type() { return -1; }

    @Override
    public FDFObj copy() { 
        return null;
    }

    @Override
    public boolean equals(Object obj) { 
        return obj instanceof PEMark;
    }

    @Override
    public void appendToByteArray(FDFByteArrayOutputStream b) { }

    @Override
    public String toString() { 
        return "MARK";
    }
}
