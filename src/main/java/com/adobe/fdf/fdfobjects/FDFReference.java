/*
 * Stands for an indirect PDF/FDF object and forwards the typed accessors shown here (type,
 * boolean, numbers, name, string, bytes, dict, array and objValue) to the object it resolves to.
 * resolve() returns a referent installed through setReferent when there is one. Otherwise it asks
 * the subclass's resolveFromStore, which works against the FDFObjStore held in store. Only
 * isReference and FDFReferenceValue answer for the reference itself.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.util.UnexpectedTypeException;

public abstract class FDFReference extends FDFObj {
    protected FDFObjStore store;
    private FDFObj referent = null;

    FDFReference(FDFObjStore s) { 
        store = s;
    }

    @Override
	public int type() { 
        return resolve().type();
    }

    public FDFObjStore getObjStore() { 
        return store;
    }

    public void setObjStore(FDFObjStore store2) {
    	store = store2;
    }

	/**
	 * A referent set by setReferent takes precedence. The store result is not kept here, so
	 * without a referent every call goes back to resolveFromStore.
	 */
	public final FDFObj resolve() {
		if (referent != null)
			return referent;
		return resolveFromStore();
	}

	@Override
	public boolean isReference() {
		return true;
	}

	@Override
	public FDFObj objValue() {
		return resolve();
	}

	protected abstract FDFObj resolveFromStore();

    @Override
	public boolean booleanValue()  throws UnexpectedTypeException {
        return resolve().booleanValue();
    }

    @Override
	public int integerValue()  throws UnexpectedTypeException {
        return resolve().integerValue();
    }

    @Override
	public float floatValue()  throws UnexpectedTypeException {
        return resolve().floatValue();
    }

    @Override
	public double doubleValue()  throws UnexpectedTypeException {
        return resolve().doubleValue();
    }

    @Override
	public String nameValue()  throws UnexpectedTypeException {
        return resolve().nameValue();
    }

	@Override
	public String stringValue() throws UnexpectedTypeException {
	    return resolve().stringValue();
	}
	
    @Override
	public byte[] bytesValue()  throws UnexpectedTypeException {
        return resolve().bytesValue();
    }

    @Override
	public FDFDict dictValue()  throws UnexpectedTypeException {
        return resolve().dictValue();
    }

    @Override
	public FDFArray arrayValue()  throws UnexpectedTypeException {
        return resolve().arrayValue();
    }

    /**
     * Returns the reference itself rather than the resolved object, unlike the other accessors.
     */
    @Override
    public FDFReference FDFReferenceValue() {
    	return this;
    }

	public void setReferent(FDFObj fo) throws Exception {
		referent = fo;
	}

}
