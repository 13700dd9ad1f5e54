/*
 * Opens one JDBC connection with auto-commit off, so every statement waits for a Transaction to
 * commit or roll it back. It also keeps the set of webhooks whose setters ran, which the
 * Transaction writes on commit.
 */
package com.obvavik.db;

import com.obvavik.db.model.Webhook;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A connection to the database on the setting db.url, with auto-commit off.
 */
public final class Database implements AutoCloseable {

  public static final String DEFAULT_URL = "jdbc:h2:./data/webhooks;AUTO_SERVER=TRUE";

  private final Connection connection;

  /**
   * Webhooks changed through their setters, written when the transaction commits.
   */
  final Set<Webhook> changed = Collections.newSetFromMap(new IdentityHashMap<>());

  private Database(Connection connection) {
    this.connection = connection;
  }

  public static Database open() throws DatabaseException {
    try {
      // The URL comes from the system property db.url, falling back to DEFAULT_URL.
      Connection connection = DriverManager.getConnection(System.getProperty("db.url", DEFAULT_URL));
      connection.setAutoCommit(false);
      return new Database(connection);
    } catch (SQLException ex) {
      throw new DatabaseException("Failed to open database", ex);
    }
  }

  public Connection getConnection() {
    return this.connection;
  }

  public void changed(Webhook webhook) {
    this.changed.add(webhook);
  }

  @Override
  public void close() throws DatabaseException {
    try {
      this.connection.close();
    } catch (SQLException ex) {
      throw new DatabaseException("Failed to close database", ex);
    }
  }
}
