/*
 * Maps the outcomes a generator can report to the HTTP status code set on the response.
 */
package com.obvavik.base.generator;

/**
 * The status of a generator's answer, with its HTTP code.
 */
public enum GeneratorStatus {

  BAD_REQUEST(400),
  FORBIDDEN(403),
  NOT_FOUND(404),
  SERVER_ERROR(500),
  ;

  private final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }

  public int code() {
    return code;
  }
}
