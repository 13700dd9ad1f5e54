/*
 * Looks up an OAuth client by its client ID text with a prepared statement and builds a Client
 * from the row.
 */
package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jspecify.annotations.Nullable;

/**
 * Reads the OAuth clients of the platform.
 */
public final class OAuthQuery {

  private OAuthQuery() {
  }

  /**
   * The client with the given client ID text, or null.
   */
  public static @Nullable Client getClient(Database db, String clientId) throws QueryFailedException {
    try (PreparedStatement st = db.getConnection().prepareStatement("SELECT id, client_id, name FROM oauth_clients WHERE client_id = ?")) {
      st.setString(1, clientId);
      try (ResultSet rs = st.executeQuery()) {
        // Columns are read by position in the select's order: id, client_id, name. No row gives
        // null; of several rows only the first is used.
        return rs.next() ? new Client(rs.getLong(1), rs.getString(2), rs.getString(3)) : null;
      }
    } catch (SQLException ex) {
      throw new QueryFailedException("Failed to load client " + clientId, ex);
    }
  }
}
