/*
 * Holds one stored webhook and reads, inserts, updates and deletes its row. Enums are stored as
 * their lower-case names and mapped back by of. A webhook becomes bound to a Database when it is
 * read or inserted; from then on every setter adds it to that database's changed set, and
 * Transaction.commit calls update for it. Equality and hash use only the id, so every webhook not
 * yet inserted, with id -1, equals every other.
 */
package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.oauth.Client;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * A webhook of an OAuth client. Changes made through the setters of a stored webhook are written
 * when the transaction on its database commits. Two webhooks are equal when their ids are.
 */
public final class Webhook {

  /** What is posted of each event. */
  public enum Payload {
    MINIMAL, BASIC;

    public static @Nullable Payload of(@Nullable String text) {
      return Webhook.of(values(), text);
    }
  }

  /** The format of the posts. */
  public enum Format {
    XML, JSON;

    public static @Nullable Format of(@Nullable String text) {
      return Webhook.of(values(), text);
    }
  }

  /** The state of a webhook. */
  public enum Status {
    PENDING, ACTIVE, ERROR, WARNING, DISABLED, UNREACHABLE;

    public static @Nullable Status of(@Nullable String text) {
      return Webhook.of(values(), text);
    }
  }

  /** The columns in the order of insert and update; a select reads the id and the client's after them. */
  public static final String COLUMNS = "client, name, url, events, group_names, project_names, object, format, server, insecure_ssl, status, created, modified";

  /**
   * Stays -1 until insert stores the row or read loads it.
   */
  private long id = -1;
  /**
   * Null until read or insert; while it is null, setters record no change.
   */
  private @Nullable Database db = null;
  private Client client;
  private @Nullable String name;
  private String url;
  /**
   * events, groups and projects are kept as stored text and are not parsed here.
   */
  private @Nullable String events;
  private @Nullable String groups;
  private @Nullable String projects;
  private Payload object;
  private Format format;
  private boolean server;
  private boolean insecureSSL;
  private Status status;
  private Date created;
  private Date modified;

  /**
   * Compares the lower-case constant name with the text exactly, so active gives ACTIVE while
   * ACTIVE or null gives null.
   */
  private static <E extends Enum<E>> @Nullable E of(E[] values, @Nullable String text) {
    for (E value : values) {
      if (value.name().toLowerCase().equals(text)) return value;
    }
    return null;
  }

  /**
   * Reads the row of a select of COLUMNS, id, client_id and client_name; changes are then written
   * through db.
   */
  public static Webhook read(Database db, ResultSet rs) throws SQLException {
    // Fields are assigned directly, not through setters, so loading never adds the webhook to the
    // changed set.
    Webhook w = new Webhook();
    w.client = new Client(rs.getLong("client"), rs.getString("client_id"), rs.getString("client_name"));
    w.name = rs.getString("name");
    w.url = rs.getString("url");
    w.events = rs.getString("events");
    w.groups = rs.getString("group_names");
    w.projects = rs.getString("project_names");
    w.object = Payload.of(rs.getString("object"));
    w.format = Format.of(rs.getString("format"));
    w.server = rs.getBoolean("server");
    w.insecureSSL = rs.getBoolean("insecure_ssl");
    w.status = Status.of(rs.getString("status"));
    w.created = new Date(rs.getTimestamp("created").getTime());
    w.modified = new Date(rs.getTimestamp("modified").getTime());
    w.id = rs.getLong("id");
    w.db = db;
    return w;
  }

  /**
   * Binds parameters 1 to 13 in COLUMNS order so that insert and update can share it; a new column
   * must be added to COLUMNS and here at the same position.
   */
  private void bind(PreparedStatement st) throws SQLException {
    st.setLong(1, this.client.getId());
    st.setString(2, this.name);
    st.setString(3, this.url);
    st.setString(4, this.events);
    st.setString(5, this.groups);
    st.setString(6, this.projects);
    // Enums are stored as lower-case names, the form that of reads back.
    st.setString(7, this.object.name().toLowerCase());
    st.setString(8, this.format.name().toLowerCase());
    st.setBoolean(9, this.server);
    st.setBoolean(10, this.insecureSSL);
    st.setString(11, this.status.name().toLowerCase());
    st.setTimestamp(12, new Timestamp(this.created.getTime()));
    st.setTimestamp(13, new Timestamp(this.modified.getTime()));
  }

  /**
   * Stores a new webhook and gives it its id.
   */
  public void insert(Database db) throws QueryFailedException {
    String sql = "INSERT INTO webhooks (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    // Asks the driver for the generated id, which becomes this webhook's id; only the first key of
    // the first row is read.
    try (PreparedStatement st = db.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
      bind(st);
      st.executeUpdate();
      try (ResultSet keys = st.getGeneratedKeys()) {
        keys.next();
        this.id = keys.getLong(1);
      }
      // Binding to db only after a successful insert means that later setters are recorded for
      // commit.
      this.db = db;
    } catch (SQLException ex) {
      throw new QueryFailedException("Failed to insert webhook", ex);
    }
  }

  /**
   * Throws SQLException rather than QueryFailedException, since it runs inside Transaction.commit,
   * which wraps it and rolls back.
   */
  public void update(Database db) throws SQLException {
    String sql = "UPDATE webhooks SET (" + COLUMNS + ") = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) WHERE id = ?";
    try (PreparedStatement st = db.getConnection().prepareStatement(sql)) {
      bind(st);
      // The id is parameter 14, right after the 13 columns that bind fills.
      st.setLong(14, this.id);
      st.executeUpdate();
    }
  }

  public void delete(Database db) throws QueryFailedException {
    try (PreparedStatement st = db.getConnection().prepareStatement("DELETE FROM webhooks WHERE id = ?")) {
      // Runs at once on the connection, but with auto-commit off the delete lasts only if the
      // transaction commits.
      st.setLong(1, this.id);
      st.executeUpdate();
    } catch (SQLException ex) {
      throw new QueryFailedException("Failed to delete webhook " + this.id, ex);
    }
  }

  private void changed() {
    // Only a bound webhook is recorded; the set ignores repeats, so many setter calls give one
    // update.
    if (this.db != null) this.db.changed(this);
  }

  public long getId() {
    return this.id;
  }

  public Client getClient() {
    return this.client;
  }

  public void setClient(Client client) {
    this.client = client;
    // Every setter ends this way, so any change, even to the same value, is written on the next
    // commit.
    changed();
  }

  public @Nullable String getName() {
    return this.name;
  }

  public void setName(@Nullable String name) {
    this.name = name;
    changed();
  }

  public String getURL() {
    return this.url;
  }

  public void setURL(String url) {
    this.url = url;
    changed();
  }

  public @Nullable String getEvents() {
    return this.events;
  }

  public void setEvents(@Nullable String events) {
    this.events = events;
    changed();
  }

  public @Nullable String getGroups() {
    return this.groups;
  }

  public void setGroups(@Nullable String groups) {
    this.groups = groups;
    changed();
  }

  public @Nullable String getProjects() {
    return this.projects;
  }

  public void setProjects(@Nullable String projects) {
    this.projects = projects;
    changed();
  }

  public Payload getObject() {
    return this.object;
  }

  public void setObject(Payload object) {
    this.object = object;
    changed();
  }

  public Format getFormat() {
    return this.format;
  }

  public void setFormat(Format format) {
    this.format = format;
    changed();
  }

  public boolean isServer() {
    return this.server;
  }

  public void setServer(boolean server) {
    this.server = server;
    changed();
  }

  public boolean isInsecureSSL() {
    return this.insecureSSL;
  }

  public void setInsecureSSL(boolean insecureSSL) {
    this.insecureSSL = insecureSSL;
    changed();
  }

  public Status getStatus() {
    return this.status;
  }

  public void setStatus(Status status) {
    this.status = status;
    changed();
  }

  public Date getDateCreated() {
    return this.created;
  }

  public void setDateCreated(Date created) {
    this.created = created;
    changed();
  }

  public Date getDateModified() {
    return this.modified;
  }

  public void setDateModified(Date modified) {
    this.modified = modified;
    changed();
  }

  @Override
  public boolean equals(Object o) {
    // Only ids are compared, so a copy loaded twice equals the other copy; the changed set uses
    // identity and still keeps both.
    return o instanceof Webhook w && w.id == this.id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(this.id);
  }
}
