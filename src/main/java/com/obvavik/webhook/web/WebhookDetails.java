/*
 * Builds a WebhookDetails from request parameters for creating a webhook (existing is null) or
 * updating one, then copies the supplied values onto a Webhook. loadDetails reads every parameter,
 * applies defaults on creation and validates each value in a fixed order, stopping at the first
 * failure with an error set on the response and null returned. populate then writes only the
 * fields that were supplied. The eventsUpdated, groupsUpdated and statusUpdated methods tell the
 * caller which parts were sent. checkClient separately checks that the request's client parameter
 * names the webhook's own client.
 */
package com.obvavik.webhook.web;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.webhook.event.EventAction;

import java.net.URI;
import java.net.URISyntaxException;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean to load, validate and populate webhook details.
 */
public class WebhookDetails {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookDetails.class);

  /**
   * Set only when the newclient parameter names an OAuth client that exists; null means the
   * webhook's client is left as it is.
   */
  private @Nullable Client client = null;

  /**
   * Raw parameter values: null means the parameter was absent and the webhook value is kept; for
   * projects, groups and events an empty string means the value is cleared.
   */
  private @Nullable String name = null;
  private @Nullable String url = null;
  private @Nullable Boolean server = null;
  private @Nullable String projects = null;
  private @Nullable String groups = null;
  private @Nullable String events = null;

  /**
   * Parsed from the object and format parameters; null only on an update that did not send them.
   */
  private Webhook.@Nullable Payload object = null;
  private Webhook.@Nullable Format format = null;

  private @Nullable Boolean insecuressl = null;

  private Webhook.@Nullable Status status = null;

  public @Nullable Client getClient() {
    return this.client;
  }

  public @Nullable String getURL() {
    return this.url;
  }

  /**
   * Copies only the non-null fields, so a partial update keeps the webhook's other values; for
   * events, groups and projects an empty string is stored as null, so events="" clears the events
   * while an absent events parameter leaves them unchanged.
   */
  public void populate(Webhook webhook) {
    if (this.client != null) {
      webhook.setClient(this.client);
    }
    if (this.url != null) {
      webhook.setURL(this.url);
    }
    if (this.events != null && this.events.isEmpty()) {
      webhook.setEvents(null);
    } else if (this.events != null) {
      webhook.setEvents(this.events);
    }
    if (this.groups != null && this.groups.isEmpty()) {
      webhook.setGroups(null);
    } else if (this.groups != null) {
      webhook.setGroups(this.groups);
    }
    if (this.projects != null && this.projects.isEmpty()) {
      webhook.setProjects(null);
    } else if (this.projects != null) {
      webhook.setProjects(this.projects);
    }
    if (this.insecuressl != null) {
      webhook.setInsecureSSL(this.insecuressl);
    }
    if (this.name != null) {
      webhook.setName(this.name);
    }
    if (this.format != null) {
      webhook.setFormat(this.format);
    }
    if (this.object != null) {
      webhook.setObject(this.object);
    }
    if (this.server != null) {
      webhook.setServer(this.server);
    }
    if (this.status != null) {
      webhook.setStatus(this.status);
    }
  }

  /**
   * Uses the client parameter, not newclient; an absent parameter or unknown id gives a null
   * client, which equals treats as a mismatch, so the result is false with a BAD_REQUEST error;
   * lookup failures propagate as QueryFailedException.
   */
  public static boolean checkClient(GeneratorRequest req, GeneratorResponse res, Webhook webhook) throws QueryFailedException {
    String clientId = req.getParameter(StandardParameters.client);
    Client client = clientId != null ? OAuthQuery.getClient(req.getDatabase(), clientId) : null;
    if (!webhook.getClient().equals(client)) {
      res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_CLIENT, "Client does not match webhook client");
      return false;
    }
    return true;
  }

  /**
   * Checks run in this order: client, name, URL, object, format, status, projects, groups, events;
   * the first failure sets the error on res and returns null.
   */
  public static @Nullable WebhookDetails loadDetails(GeneratorRequest req, GeneratorResponse res, @Nullable Webhook existing) {
    Database db = req.getDatabase();
    WebhookDetails details = new WebhookDetails();

    String clientId = req.getParameter(StandardParameters.newclient);
    details.name       = req.getParameter(StandardParameters.name);
    details.url        = req.getParameter(StandardParameters.url);
    String server      = req.getParameter(StandardParameters.server);
    details.projects   = req.getParameter(StandardParameters.projects);
    details.groups     = req.getParameter(StandardParameters.groups);
    details.events     = req.getParameter(StandardParameters.events);

    String object      = req.getParameter(StandardParameters.object);
    String format      = req.getParameter(StandardParameters.format);
    String insecureSsl = req.getParameter(StandardParameters.insecuressl);
    String status      = req.getParameter(StandardParameters.status);

    // On creation the defaults are object minimal and format xml, and the server and insecure SSL
    // flags are true only for the exact string "true" ("yes" gives false); on update an absent
    // flag stays null so populate keeps the stored value.
    if (existing == null) {
      if (object == null) object = "minimal"; // default object
      if (format == null) format = "xml"; // default format
      details.server = "true".equals(server);
      details.insecuressl = "true".equals(insecureSsl);
      // Because status is forced to null here, statusUpdated is always false on creation.
      status = null; // Status is not set on creation
    } else {
      details.server = server != null ? Boolean.valueOf(server) : null;
      details.insecuressl = insecureSsl != null ? Boolean.valueOf(insecureSsl) : null;
    }

    if (clientId != null) {
      try {
        details.client = OAuthQuery.getClient(db, clientId);
        // An unknown client id is reported as NOT_FOUND, unlike the other checks, which return
        // BAD_REQUEST.
        if (details.client == null) {
          res.setError(GeneratorStatus.NOT_FOUND, WebhookErrorID.INVALID_CLIENT);
          return null;
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to find OAuth client {}", clientId, ex);
        res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR,
            "Failed to find OAuth client " + clientId + ": " + ex.getMessage());
        return null;
      }
    }

    // A webhook found with the same name is accepted when it equals existing, so an update may
    // resend its own name; an empty name skips the check.
    if (details.name != null && !details.name.isEmpty()) {
      try {
        Webhook w = WebhookQuery.getWebhookByName(db, details.name);
        if (w != null && !w.equals(existing)) {
          res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.NAME_IN_USE);
          return null;
        }
      }
      catch (DatabaseException ex) {
        LOGGER.error("Failed to find webhook named {}", details.name, ex);
        res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR,
            "Failed to find webhook named " + details.name + ": " + ex.getMessage());
        return null;
      }
    }

    try {
      if (details.url != null) new URI(details.url);
    } catch (URISyntaxException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_URL);
      return null;
    }

    if (object != null) {
      details.object = Webhook.Payload.of(object);
      if (details.object == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_OBJECT);
        return null;
      }
    }

    if (format != null) {
      details.format = Webhook.Format.of(format);
      if (details.format == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_FORMAT);
        return null;
      }
    }

    if (status != null) {
      details.status = Webhook.Status.of(status);
      if (details.status == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_STATUS);
        return null;
      }
    }

    // Comma-separated names such as "a,b" are looked up one at a time, and each must be a group
    // that GroupRule treats as a project.
    if (details.projects != null && !details.projects.isEmpty()) {
      for (String project : details.projects.split(",")) {
        try {
          Group gp = DatabaseQuery.getGroupByName(db, project);
          if (gp == null || !GroupRule.isProject(gp)) {
            res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_PROJECT);
            return null;
          }
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to load project {}", project, ex);
          res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR,
              "Failed to load project " + project + ": " + ex.getMessage());
          return null;
        }
      }
    }

    // The reverse of the project check: each listed group must exist and must not be a project.
    if (details.groups != null && !details.groups.isEmpty()) {
      for (String group : details.groups.split(",")) {
        try {
          Group gp = DatabaseQuery.getGroupByName(db, group);
          if (gp == null || GroupRule.isProject(gp)) {
            res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_GROUP);
            return null;
          }
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to load group {}", group, ex);
          res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR,
              "Failed to load group " + group + ": " + ex.getMessage());
          return null;
        }
      }
    }

    // Each event must be object.action: "x.*" passes whatever x is, "x.y" passes only if y is a
    // known action that supports x, and "a.b.c" splits into three parts and is rejected.
    if (details.events != null && !details.events.isEmpty()) {
      for (String event : details.events.split(",")) {
        String[] parts = event.split("\\.");
        if (parts.length == 2) {
          if ("*".equals(parts[1])) continue;
          EventAction action = EventAction.of(parts[1]);
          if (action != null && action.supportsObject(parts[0])) continue;
        }
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_EVENT);
        return null;
      }
    }

    return details;
  }

  /**
   * True even for an empty string, which populate turns into clearing the events.
   */
  public boolean eventsUpdated() {
    return this.events != null;
  }

  /**
   * True when groups or projects are given, an empty value included.
   */
  public boolean groupsUpdated() {
    return this.groups != null || this.projects != null;
  }

  public boolean statusUpdated() {
    return this.status != null;
  }

}
