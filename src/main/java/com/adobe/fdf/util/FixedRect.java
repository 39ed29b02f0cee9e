package com.adobe.fdf.util;

import com.adobe.fdf.fdfobjects.FDFArray;
import com.adobe.fdf.fdfobjects.FDFDict;
import com.adobe.fdf.fdfobjects.FDFInteger;
import com.adobe.fdf.fdfobjects.FDFObj;
import com.adobe.fdf.fdfobjects.FDFReal;

/**
 * The FixedRect class is a wrapper that contains four float values 
 * that describe a rectangle in pdf land. The corners (left, bottom)
 * and (right, top) describe the lower left and upper right corners 
 * of the rectangle in pdf document space coordinates. The values
 * can be negative and do not have to be integers. 
 */
public class FixedRect {

   //Class constants
   private static final int DEFAULT_WIDTH = 612; // Letter width
   private static final int DEFAULT_HEIGHT = 792; // Letter height

   /**
    * Creates a default letter-sized rectangle.
    */
   public FixedRect(){
      // 612 by 792 is 8.5 by 11 inches at 72 units per inch.
      this.bottom = 0;
      this.left = 0;
      this.right = DEFAULT_WIDTH;
      this.top = DEFAULT_HEIGHT;
   }
   
   /** 
    * Creates a Rect with the specified coordinates.
    * @param xl the left coordinate.
    * @param yb the bottom coordinate.
    * @param xr the right coordinate.
    * @param yu the upper coordinate.
    */
   public FixedRect(FDFObj xl, FDFObj yb, FDFObj xr, FDFObj yu) {
      try {
      // All four values are read before setCoords, so one non-numeric value leaves every
      // coordinate at 0 rather than a partial rect.
      setCoords(xl.floatValue(), yb.floatValue(), xr.floatValue(), yu.floatValue());
      } catch(UnexpectedTypeException e) {}
   }
   
   /** 
    * Creates a Rect by retrieving the floating points from the given array.
    * @param rectObj an appropriate Rect array.
    */
   public FixedRect(FDFObj rectObj) {
      try {
      setCoords(rectObj.arrayValue());
      } catch(UnexpectedTypeException e) {}
   }
   
   /** 
    * Creates a Rect by retrieving the coordinates from the given dictionary,
    * at the specified key.
    * @param dict the dictionary containing the key
    * @param key the key whose value contains the Rect array.
    */
   public FixedRect(FDFDict dict, String key) {
      try {
      FDFObj rectObj = dict.get(key);
      // An entry for which isNull() is true, or a non-array value, leaves the rect at 0, 0, 0, 0.
      if(!rectObj.isNull())
         setCoords(rectObj.arrayValue());
      } catch(UnexpectedTypeException e) {}
   }
   
   /** 
    * Creates a Rect with the specified coordinates.
    * @param xl the left coordinate.
    * @param yb the bottom coordinate.
    * @param xr the right coordinate.
    * @param yu the upper coordinate.
    */
   public FixedRect(int xl, int yb, int xr, int yu) {
      setCoords(xl, yb, xr, yu);
   }
   
   /** 
    * Sets the coordinates of this Rect by retrieving the values
    * from the given array.
    * @param rectArray non-null array containing the coordinates.
    */
   private void setCoords(FDFArray rectArray) {
      try {
      // Array order is left, bottom, right, top, the same order toFDFArray writes.
      setCoords(rectArray.get(0).floatValue(), rectArray.get(1).floatValue(),
      rectArray.get(2).floatValue(), rectArray.get(3).floatValue());
      } catch(UnexpectedTypeException e) {}
   }
   
   /** 
    * Sets the coordinates of this Rect.
    * @param xl the left coordinate.
    * @param yb the bottom coordinate.
    * @param xr the right coordinate.
    * @param yu the upper coordinate.
    */
   private void setCoords(float xl, float yb, float xr, float yu) {
      left = xl;
      right = xr;
      bottom = yb;
      top = yu;
   }
   
   /** 
    * Returns the Rect as an FDFArray.
    * Rect objects created are created on the heap and not shared.
    * @return FDFArray representing the Rect
    */
   public FDFArray toFDFArray() {
      FDFArray result = new FDFArray(4);
      result.put(floatConvert(this.left));
      result.put(floatConvert(this.bottom));
      result.put(floatConvert(this.right));
      result.put(floatConvert(this.top));
      return result;
   }

   /**
    * Applies the rect16 rule to the rect.
    * @return a new FixedRect which is a rect16 version of the current one.
    */
   public FixedRect toRect16(){
      // Math.round rounds halves up, so 10.5 gives 11 and -10.5 gives -10. The corners are not
      // reordered.
      return new FixedRect(Math.round(left),
      Math.round(bottom), 
      Math.round(right), 
      Math.round(top));
   }
   
   /**
    * Converts the given float to an FDFInteger object, if it is whole, 
    * and an FDFReal otherwise.
    * @param value float to be converted.
    * @return a non-null FDFInteger or FDFReal representation of the input.
    */
   private FDFObj floatConvert(float value) {
      if (value == Math.floor(value)) {
         return new FDFInteger((int) value);
      } else {
         return new FDFReal(value);
      }
   }
   
   /**
    * Intersects the rectangle with an argument Rect.
    * @param aRef the arg rectangle to intersect.
    */
   public void intersect(FixedRect aRef)
   {
      // Disjoint rects are not detected: [0 0 10 10] with [20 0 30 10] gives left 20, right 10 and
      // width() -10.
      left = Math.max(left, aRef.left);
      bottom = Math.max(bottom, aRef.bottom);
      right = Math.min(right, aRef.right);
      top = Math.min(top, aRef.top);
   }
   
   
   public float left() {
      return left;
   }
   
   public float bottom() {
      return bottom;
   }
   
   public float top() {
      return top;
   }
   
   public float right() {
      return right;
   }
   
   public float height() {
      return top - bottom;
   }
   
   /**
    * Negative when right is less than left; no normalization is done.
    */
   public float width() {
      return right - left;
   }
   
   //instance variables
   private float left, bottom, right, top;
}
