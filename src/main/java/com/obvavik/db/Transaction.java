/*
 * Groups a request's changes on one Database. Begin forgets earlier webhook changes, commit writes
 * each changed webhook and then commits the connection, and abort forgets the changes and rolls
 * back. Inserts and deletes run at once but, with auto-commit off, also wait for the commit.
 */
package com.obvavik.db;

import com.obvavik.db.model.Webhook;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transaction on a database: a commit writes the webhooks changed since it began, an abort drops
 * those changes.
 */
public final class Transaction {

  private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);

  private final Database db;

  public Transaction(Database db) {
    this.db = db;
  }

  public void begin() {
    this.db.changed.clear();
  }

  public void commit() throws CommitTransactionException {
    try {
      for (Webhook webhook : this.db.changed) {
        webhook.update(this.db);
      }
      this.db.changed.clear();
      this.db.getConnection().commit();
    } catch (SQLException ex) {
      // A failed update rolls back everything, including updates already run in this loop.
      abort();
      throw new CommitTransactionException("Failed to commit transaction", ex);
    }
  }

  public void abort() {
    this.db.changed.clear();
    try {
      this.db.getConnection().rollback();
    } catch (SQLException ex) {
      LOGGER.error("Failed to abort transaction", ex);
    }
  }
}
