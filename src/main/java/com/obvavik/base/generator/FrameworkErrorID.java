/*
 * Lists the framework's own errors, each a fixed number paired with the default message that
 * GeneratorResponse writes when no other message is given.
 */
package com.obvavik.base.generator;

/**
 * Errors reported by the framework itself.
 */
public enum FrameworkErrorID implements ErrorID {

  DATABASE_ERROR(1001, "Database error."),
  UNSUPPORTED_OUTPUT(1002, "Unsupported output type."),
  ACCESS_DENIED(1003, "Access denied."),
  MISSING_PARAMETER(1004, "Missing parameter."),
  ;

  private final int id;
  private final String message;

  FrameworkErrorID(int id, String message) {
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return id;
  }

  @Override
  public String message() {
    return message;
  }
}
