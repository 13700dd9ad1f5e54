/*
 * Lists the output formats, each with the content type, including its UTF-8 charset, that the
 * response is given.
 */
package com.obvavik.base.serial;

/**
 * The output types of the generators.
 */
public enum OutputType {

  XML("application/xml;charset=UTF-8"),
  JSON("application/json;charset=UTF-8"),
  ;

  private final String contentType;

  OutputType(String contentType) {
    this.contentType = contentType;
  }

  public String contentType() {
    return this.contentType;
  }
}
