/*
 * The checked failure every database operation here raises, with a message and the underlying
 * cause.
 */
package com.obvavik.db;

/**
 * A failure of the database.
 */
public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
