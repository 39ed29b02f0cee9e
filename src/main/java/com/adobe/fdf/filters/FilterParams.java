package com.adobe.fdf.filters;

import java.util.Hashtable;

// catch-all wrapper for attribute and filter stack parameters to pass
// to filter creators and codecs

public class FilterParams extends Hashtable {
  /**
   * Keys for decode parameters; FlateDecodeFilter reads the Predictor value as an Integer.
   */
  public static final String Predictor_K = "Predictor";
  public static final String Colors_K = "Colors";
  public static final String BitsPerComponent_K = "BitsPerComponent";
  public static final String Columns_K = "Columns";
  public static final String EarlyChange_K = "EarlyChange";

  /**
   * Initial capacity 20 leaves room for many attributes without rehashing.
   */
  public FilterParams() { super(20);  // init with large hashtable
                                      // lest we have many attributes and need rehash
  }
}
