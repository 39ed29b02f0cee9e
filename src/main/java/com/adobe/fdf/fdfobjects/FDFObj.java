/*
 * Base type for parsed FDF values. Parsing is handed to FDFObjParser, and the value accessors
 * throw UnexpectedTypeException unless a subclass overrides them. An object becomes indirect when
 * an FDFObjStore records it and gives it an ID. copyObjTreeToDoc copies an object into another
 * store: processObj copies and registers one object, and processReferences walks the copy's
 * references, resolving each in the source store and recursing into objects not yet copied.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.util.FDFByteArrayOutputStream;
import com.adobe.fdf.util.Tokenizer;
import com.adobe.fdf.util.UnexpectedTypeException;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class FDFObj implements Comparable{
    /**
     * -1 marks a direct object; isIndirect and compareTo rely on it, and
     * FDFObjStore.recordIndirectObject replaces it.
     */
    private int id = -1;
    private short gen = 0;
    private FDFObjStore store;
    public static FDFObj read(FDFObjStore store,Tokenizer t,boolean inlineImage) throws Exception
    { return new FDFObjParser(store,t,inlineImage).read();}
    public static FDFObj read(Tokenizer t,boolean inlineImage) throws Exception
    {return FDFObj.read(null,t,inlineImage);}
    FDFObj(){}
    public abstract FDFObj copy();
    /**
     * Passing 0 makes the store assign the next free ID, since recordIndirectObject treats any ID
     * below 1 this way; a store using a PDF map leaves the ID unset.
     */
    public void makeIndirect(FDFObjStore store)
    {
    	this.store = store;
    	store.recordIndirectObject(0,this);
    }
    public void makeIndirect(FDFObjStore store,int refID)
    {
    	this.store = store;
    	store.recordIndirectObject(refID,this);
    }
    /**
     * Orders by object ID so FDFObjStore.getSortedIndirectObjects can sort with Arrays.sort;
     * direct objects all share -1 and compare equal.
     */
    public int compareTo(Object o)
    {
    	FDFObj obj = (FDFObj) o;
    	if(this.getID() < obj.getID()) return -1;
    	if(this.getID() == obj.getID()) return 0;
    	return 1;
    }
    public FDFIndirectObj getReference()
    {
    	if(!this.isIndirect())
    		return null;
    	// The reference is always built with generation 0, whatever getGen returns, and comes from
    	// the store's shared reference table.
    	return store.getFDFIndirectObj(this.id,(short) 0);
    }
    public abstract boolean equals(Object o);
    public void appendToByteArray(FDFByteArrayOutputStream b) throws IOException
    {        
        b.write(this.toString());
    }
    public FDFObj copyObjTreeToDoc(FDFObjStore store,FDFObjStore destStore)
    {
    	return processObj(this,store,destStore,new Hashtable(10));        
    }
    public FDFObj processObj(FDFObj concreteObj,FDFObjStore pdfStore,FDFObjStore destStore,Hashtable idMapping)
    {
    	Vector references;
        FDFObj myCopy = concreteObj.copy();
        myCopy.makeIndirect(destStore);
        if(concreteObj.isIndirect())
        {
        	int myCopyID = myCopy.getID();
        	int concreteID = concreteObj.getID();
        	// The mapping is stored before the copy's references are walked, so a cycle leading
        	// back to this object finds its new ID instead of copying it again.
        	idMapping.put(new Integer(concreteID),new Integer(myCopyID));
        }
        references = new Vector();        
        // The base class adds no references, so only subclasses that override
        // addMyReferencesToVector get their references rewritten.
        myCopy.addMyReferencesToVector(references);
        processReferences(references,pdfStore,destStore,idMapping);
        return myCopy;
    }
    public void processReferences(Vector references,FDFObjStore pdfStore,FDFObjStore destStore,Hashtable idMapping)
    {        
        int index;
        int size = references.size();
        FDFIndirectObj indirectReference;
        int id,resID;
        for(index = 0;index < size;index++)
        {
            indirectReference = (FDFIndirectObj) references.get(index);
            indirectReference.setObjStore(destStore);
            id = indirectReference.getRefID();
            // an unmapped id means the referenced object has not been copied yet
            Integer mappedID = (Integer) idMapping.get(new Integer(id));
            resID = mappedID == null ? 0 : mappedID.intValue();
            // An ID mapped to 0 counts as unmapped. Example: if source object 4 was already copied
            // as 9, the reference becomes 9; otherwise object 4 is resolved in pdfStore, copied
            // recursively and the reference pointed at the copy.
            if(resID != 0)
                { indirectReference.setRefID(resID);}
            else
            {                
                FDFObj resObj = pdfStore.getIndirectObjResolution(indirectReference);
                FDFObj copiedObj = processObj(resObj,pdfStore,destStore,idMapping);
                indirectReference.setRefID(copiedObj.getID());
            }
        }}
    public abstract int type();
    public void setID(int id){this.id = id;}
    public int getID(){return this.id;}
    public void setGen(short gen){this.gen = gen;}
    public int getGen(){return this.gen;}    
    public void addMyReferencesToVector(Vector v){};
    public boolean isReference(){return false;}
    public boolean isIndirect(){return id != -1;}
    public boolean isStream(){ return (type() == FDFObjStore.Dict) && (((FDFDict) objValue()).hasStream());}
    public boolean isNull(){ return type() == FDFObjStore.Null;}
    /**
     * The accessors below reject by default, naming the type the caller asked for; subclasses such
     * as FDFReal override the ones they support.
     */
    public boolean booleanValue() throws UnexpectedTypeException {throw new UnexpectedTypeException(FDFObjStore.Boolean);}
    public int integerValue() throws UnexpectedTypeException {throw new UnexpectedTypeException(FDFObjStore.Integer);}
    public float floatValue() throws UnexpectedTypeException {throw new UnexpectedTypeException(FDFObjStore.Real);}
    public double doubleValue() throws UnexpectedTypeException {throw new UnexpectedTypeException(FDFObjStore.Real);}
    public String nameValue() throws UnexpectedTypeException {throw new UnexpectedTypeException(FDFObjStore.Name);}
    public String stringValue() throws UnexpectedTypeException {throw new UnexpectedTypeException(FDFObjStore.String);}
    public byte[] bytesValue()throws UnexpectedTypeException{throw new UnexpectedTypeException(FDFObjStore.String);}
    public FDFDict dictValue() throws UnexpectedTypeException{throw new UnexpectedTypeException(FDFObjStore.Dict);}
    public FDFArray arrayValue() throws UnexpectedTypeException{throw new UnexpectedTypeException(FDFObjStore.Array);}
    public FDFReference FDFReferenceValue() throws UnexpectedTypeException {throw new UnexpectedTypeException(FDFObjStore.Reference);}
    public FDFObj objValue(){return this;}
}
