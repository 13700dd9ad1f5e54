/*
 * Keeps every fired event by id in a concurrent map, so the job threads can look up the event ids
 * that a job holds; nothing here removes an entry.
 */
package com.obvavik.webhook.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * The events fired, by id, for the jobs that post them.
 */
public final class EventsStore {

  private final Map<String, Event> events = new ConcurrentHashMap<>();

  public void put(Event event) {
    this.events.put(event.getId(), event);
  }

  public @Nullable Event get(String id) {
    return this.events.get(id);
  }
}
