/*
 * Lists the actions an event can carry, each with the object types it applies to. Its text form is
 * the lower-case name, which filters and posted event types both use.
 */
package com.obvavik.webhook.event;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * What happened to an object: documents, comments, groups and members are created, modified and
 * deleted; documents are also moved.
 */
public enum EventAction {

  CREATED(Set.of("document", "comment", "group", "member")),
  MODIFIED(Set.of("document", "comment", "group", "member")),
  DELETED(Set.of("document", "comment", "group", "member")),
  MOVED(Set.of("document"));

  private final Set<String> objects;

  EventAction(Set<String> objects) {
    this.objects = objects;
  }

  /**
   * Matches the lower-case text, e.g. "moved" gives MOVED; "MOVED" gives null because toString
   * lower-cases the name.
   */
  public static @Nullable EventAction of(String text) {
    for (EventAction action : values()) {
      if (action.toString().equals(text)) return action;
    }
    return null;
  }

  /**
   * True for an object type that has this action, and for "*".
   */
  public boolean supportsObject(String object) {
    return "*".equals(object) || this.objects.contains(object);
  }

  @Override
  public String toString() {
    // Lower case lets the action match filter entries like "*.created" and form posted types like
    // "document.moved".
    return name().toLowerCase();
  }
}
