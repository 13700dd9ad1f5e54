/*
 * Signals a failed SQL query, wrapping the SQLException; it is a DatabaseException.
 */
package com.obvavik.db;

/**
 * A query that failed.
 */
public class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public QueryFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
