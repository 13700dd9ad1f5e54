/*
 * Holds an OAuth client's numeric id, its client ID text and its name, all fixed once built.
 */
package com.obvavik.db.oauth;

/**
 * An OAuth client of the platform. Two clients are equal when their ids are.
 */
public final class Client {

  private final long id;
  private final String clientId;
  private final String name;

  public Client(long id, String clientId, String name) {
    this.id = id;
    this.clientId = clientId;
    this.name = name;
  }

  public long getId() {
    return this.id;
  }

  public String getClientId() {
    return this.clientId;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public boolean equals(Object o) {
    // Only the numeric id is compared; clientId and name are ignored.
    return o instanceof Client c && c.id == this.id;
  }

  @Override
  public int hashCode() {
    // Hashes the same id, keeping hash and equality consistent.
    return Long.hashCode(this.id);
  }
}
