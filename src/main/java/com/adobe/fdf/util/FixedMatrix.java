package com.adobe.fdf.util;

import com.adobe.fdf.fdfobjects.FDFArray;
import com.adobe.fdf.fdfobjects.FDFInteger;
import com.adobe.fdf.fdfobjects.FDFObj;
import com.adobe.fdf.fdfobjects.FDFReal;

/** 
 * The FixedMatrix class is a wrapper class
 * to the float values in a matrix and provides utility functions. 
 * It does not provide the full matrix functions, instead, it contains pretty common
 * matrix operations like translate and so on.
 * A typical 3x3 will appear as:
 * |                   |
 * |  a,  b,  0        |
 * |  c,  d,  0        |
 * |  h,  v,  1        |
 * |                   |
 */
public class FixedMatrix {

   /**
    * Creates a new matrix with float coordinates.
    * @param a the value for a
    * @param b the value for b
    * @param c the value for c
    * @param d the value for d
    * @param tx the value for h
    * @param ty the value for v
    */
   public FixedMatrix(float a, float b, float c, float d, float tx, float ty) {
      super();
      this.a = a;
      this.b = b;
      this.c = c;
      this.d = d;
      this.h = tx;
      this.v = ty;
   }
   
   /** 
    * Applies translation (x, y) to the current FixedMatrix.
    * @param x the translation in x direction
    * @param y the translation in y direction
    */
   public void translate(float x, float y) {
      // Without b and c the matrix only scales, so each axis moves on its own. The zero checks
      // skip work but give the same result as the general branch. For example, a=2, d=3 and
      // translate(5, 1) add 10 to h and 3 to v.
      if (this.b == 0 && this.c == 0){
         if(x != 0) this.h += this.a * x;
         if(y != 0) this.v += this.d * y;
      } else {
         this.h += this.a * x + this.c * y;
         this.v += this.b * x + this.d * y;
      }
      
   }
   
   /** 
    * Applies rotation to the current FixedMatrix.
    * Only 90, 180 or 270 are applied; any other angle leaves
    * the matrix unchanged.
    * @param angleInDegree the rotation angles for the transformation matrix.
    */
   public void rotate(int angleInDegree) {
      // Angles must match exactly; -90 or 450 leave the matrix unchanged. The rotation is
      // multiplied on the right, so it applies after the current transform.
      FixedMatrix m2 = getIdentity();
      if(angleInDegree == 270){
         m2.a = 0;
         m2.b = 1;
         m2.c = -1;
         m2.d = 0;
      } else if(angleInDegree == 180){
         m2.a = -1;
         m2.b = 0;
         m2.c = 0;
         m2.d = -1;
      } else if(angleInDegree == 90){
         // For 90 the rotation is [0 -1 1 0], so on an identity matrix the point (1, 0) maps to
         // (0, -1).
         m2.a = 0;
         m2.b = -1;
         m2.c = 1;
         m2.d = 0;
      } else
         return;
      this.multiply (m2);
   }
   
   /** 
    * Multiplies another FixedMatrix to the current FixedMatrix.
    * @param another the FixedMatrix to multiply.
    */
   private void multiply(FixedMatrix another) {
      // Computes this times another in the a b c d h v layout, so this's translation is also
      // transformed by another. The branches are shortcuts for b and c being zero in one or both
      // matrices; the last branch is the full product.
      FixedMatrix m = getIdentity();
      if(another.b == 0 && another.c == 0 &&
         this.b == 0 && this.c == 0)
      {
         m.b = 0;
         m.c = 0;
         if(another.a == 1){
            m.a = this.a;
            m.h = this.h + another.h;
         } else {
            m.a = this.a * another.a;
            m.h = this.h * another.a + another.h;
         }
         if(another.d == -1){
            m.d = -this.d;
            m.v = -this.v + another.v;
         } else if(another.d == 1){
            m.d = this.d;
            m.v = this.v + another.v;
         } else {
            m.d = this.d * another.d;
            m.v = this.v * another.d + another.v;
         }
      } else if(this.b==0 && this.c==0) {
         m.a = this.a * another.a;
         m.b = this.a * another.b;
         m.c = this.d * another.c;
         m.d = this.d * another.d;
         m.h = this.h * another.a + 
         this.v * another.c + another.h;
         m.v = this.h * another.b + 
         this.v * another.d + another.v;
      } else if(another.b == 0 && another.c == 0) {
         m.a = this.a * another.a;
         m.b = this.b * another.d;
         m.c = this.c * another.a;
         m.d = this.d * another.d;
         m.h = this.h * another.a + another.h;
         m.v = this.v * another.d + another.v;
      } else {
         m.a = this.a * another.a + 
         this.b * another.c;
         m.b = this.a * another.b + 
         this.b * another.d;
         m.c = this.c * another.a + 
         this.d * another.c;
         m.d = this.c * another.b + 
         this.d * another.d;
         m.h = this.h * another.a + 
         this.v * another.c + another.h;
         m.v = this.h * another.b + 
         this.v * another.d + another.v;
      }
      // The product is built in m and copied back at the end because every field of it reads the
      // old values of this.
      this.a = m.a;
      this.b = m.b;
      this.c = m.c;
      this.d = m.d;
      this.h = m.h;
      this.v = m.v;
   }
   
   /** 
    * Returns the matrix as an FDFArray.
    * Matrix objects created are created on the heap and not shared.
    * @return FDFArray representing the matrix
    */
   public FDFArray toFDFArray() {
      // Array order is a b c d h v.
      FDFArray result = new FDFArray(6);
      result.put(floatConvert(this.a));
      result.put(floatConvert(this.b));
      result.put(floatConvert(this.c));
      result.put(floatConvert(this.d));
      result.put(floatConvert(this.h));
      result.put(floatConvert(this.v));
      return result;
   }
   
   /**
    * Returns a new identity matrix.
    * @return a Matrix which represents the identity matrix.
    */
   public static FixedMatrix getIdentity(){
      // A new instance each call, since callers such as rotate() modify the matrix they get.
      return new FixedMatrix(1,0,0,1,0,0);
   }

   /** 
    * Converts the given float to an FDFInteger object, if it is whole, 
    * and an FDFReal otherwise.
    * @param value float to be converted.
    * @return a non-null FDFInteger or FDFReal representation of the input.
    */
   private FDFObj floatConvert(float value) {
      // Whole values become FDFInteger: 3.0f gives 3, and 2.5f gives an FDFReal.
      if (value == Math.floor(value)) {
         return new FDFInteger((int) value);
      } else {
            return new FDFReal(value);
      }
   }
   
   //instance variables
   float a, b, c, d, h, v;

}
