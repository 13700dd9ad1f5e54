/*
 * Signals a failed commit; it is a DatabaseException, so callers catching that also catch it.
 */
package com.obvavik.db;

/**
 * A transaction that could not be committed.
 */
public class CommitTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public CommitTransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
