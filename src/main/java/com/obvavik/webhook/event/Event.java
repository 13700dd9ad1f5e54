/*
 * Holds one change on the platform: an object type, an action, an object id and an optional group.
 * An id and a timestamp are fixed when the event is built. Events are stored by id and posted with
 * the type written as "object.action".
 */
package com.obvavik.webhook.event;

import java.util.Date;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Something that happened to an object of the platform, such as a document created in a group.
 */
public final class Event {

  /**
   * A random UUID, so two events with equal fields stay distinct; the store and jobs refer to
   * events only by this id.
   */
  private final String id = UUID.randomUUID().toString();
  private final String objectType;
  private final EventAction action;
  private final String objectId;
  /**
   * Null when the event has no group; a webhook that filters on groups then never matches it.
   */
  private final @Nullable String group;
  /**
   * The time the event was built, not when it is posted.
   */
  private final Date date = new Date();

  public Event(String objectType, EventAction action, String objectId, @Nullable String group) {
    this.objectType = objectType;
    this.action = action;
    this.objectId = objectId;
    this.group = group;
  }

  public String getId() {
    return this.id;
  }

  public String getObjectType() {
    return this.objectType;
  }

  public EventAction getAction() {
    return this.action;
  }

  public String getObjectId() {
    return this.objectId;
  }

  public @Nullable String getGroup() {
    return this.group;
  }

  public Date getDate() {
    return this.date;
  }
}
