package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.util.UnexpectedTypeException;

/**
 * A PDF real number stored as a double.
 */
public class FDFReal extends FDFNumber {
    
    private double val;
    public FDFReal(double val)
    {
        this.val = val;
    }
    public FDFObj copy(){return new FDFReal(val);}
    public int type(){ return FDFObjStore.Real;}
    public boolean equals(Object o)
    {
        if(!(o instanceof FDFReal)) return false;
        return val == ((FDFReal) o).val; 
    }    
    public int integerValue()throws UnexpectedTypeException
    {
        // Only whole values convert: 3.0 gives 3, while 3.5 throws.
        if(val == Math.floor(val)) return (int) val;
        throw new UnexpectedTypeException(FDFObjStore.Real);
    }
    public double doubleValue(){return val;}
    public float floatValue()
    {
        return (float) val;
    }
    public String toString()
    {
        // Plain decimal form, as PDF has no exponents: 0.0005 is written 0.00050. The trailing
        // space separates this token from whatever is written next.
        return java.math.BigDecimal.valueOf(val).toPlainString() + " ";
    }
}
