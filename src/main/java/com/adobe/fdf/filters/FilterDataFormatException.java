package com.adobe.fdf.filters;

import java.io.IOException;

/**
 * Raised by a decode stream when its input does not follow the filter's format.
 */
public class FilterDataFormatException extends IOException {
  /**
   * As an IOException, it passes through callers that declare only IOException.
   */
  public FilterDataFormatException(String details) { super(details); }
}
