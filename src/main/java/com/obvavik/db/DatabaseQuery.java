/*
 * Looks up groups by exact name with a prepared statement.
 */
package com.obvavik.db;

import com.obvavik.db.model.Group;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jspecify.annotations.Nullable;

/**
 * Reads the groups of the platform.
 */
public final class DatabaseQuery {

  private DatabaseQuery() {
  }

  public static @Nullable Group getGroupByName(Database db, String name) throws QueryFailedException {
    try (PreparedStatement st = db.getConnection().prepareStatement("SELECT name, project FROM user_groups WHERE name = ?")) {
      st.setString(1, name);
      try (ResultSet rs = st.executeQuery()) {
        // No row gives null; with several rows only the first is used. Both the statement and the
        // result set close through try-with-resources.
        return rs.next() ? new Group(rs.getString(1), rs.getBoolean(2)) : null;
      }
    } catch (SQLException ex) {
      throw new QueryFailedException("Failed to load group " + name, ex);
    }
  }
}
