/*
 * Loads webhooks joined with their OAuth client through one select whose filter each method
 * supplies, turning each row into a Webhook bound to the database.
 */
package com.obvavik.db;

import com.obvavik.db.model.Webhook;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Reads the webhooks.
 */
public final class WebhookQuery {

  /**
   * Prefixes every column with w., so client, name becomes w.client, w.name, then adds the
   * client's client_id and its name as client_name, the labels Webhook.read expects.
   */
  private static final String SELECT = "SELECT w.id, w." + Webhook.COLUMNS.replace(", ", ", w.")
      + ", c.client_id, c.name AS client_name FROM webhooks w JOIN oauth_clients c ON c.id = w.client WHERE ";

  private WebhookQuery() {
  }

  public static @Nullable Webhook getWebhook(Database db, long id) throws QueryFailedException {
    List<Webhook> webhooks = list(db, "w.id = ?", id);
    // When several rows match, only the first is returned.
    return webhooks.isEmpty() ? null : webhooks.get(0);
  }

  public static @Nullable Webhook getWebhookByName(Database db, String name) throws QueryFailedException {
    List<Webhook> webhooks = list(db, "w.name = ?", name);
    return webhooks.isEmpty() ? null : webhooks.get(0);
  }

  public static List<Webhook> listWebhooksByClientID(Database db, long clientId) throws QueryFailedException {
    return list(db, "w.client = ? ORDER BY w.id", clientId);
  }

  /**
   * The webhooks that have one of the given statuses.
   */
  public static List<Webhook> listWebhooksByStatus(Database db, Webhook.Status... statuses) throws QueryFailedException {
    List<Webhook> webhooks = new ArrayList<>();
    for (Webhook.Status status : statuses) {
      // One query runs per status and the results are concatenated in the order given; no statuses
      // gives an empty list, and a repeated status repeats its webhooks.
      webhooks.addAll(list(db, "w.status = ?", status.name().toLowerCase()));
    }
    return webhooks;
  }

  private static List<Webhook> list(Database db, String where, Object value) throws QueryFailedException {
    // The filter text is appended to the select and binds exactly one parameter.
    try (PreparedStatement st = db.getConnection().prepareStatement(SELECT + where)) {
      st.setObject(1, value);
      List<Webhook> webhooks = new ArrayList<>();
      try (ResultSet rs = st.executeQuery()) {
        while (rs.next()) webhooks.add(Webhook.read(db, rs));
      }
      return webhooks;
    } catch (SQLException ex) {
      throw new QueryFailedException("Failed to load webhooks", ex);
    }
  }
}
