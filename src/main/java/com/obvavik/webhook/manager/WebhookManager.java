/*
 * Holds the process-wide job queue, event store and one event filter per webhook. start loads the
 * filters and starts two daemon threads that share the queue and store: one posts new jobs and one
 * retries failed ones. fireEvent stores each event, then queues one job per matching webhook, each
 * holding only that event's id. Filters are replaced as a whole by reloadEventFilters or set one
 * webhook at a time by addEventFilters. sendPing works apart from the queue, with its own
 * database.
 */
package com.obvavik.webhook.manager;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventsStore;
import com.obvavik.webhook.job.FailedJobsThread;
import com.obvavik.webhook.job.Job;
import com.obvavik.webhook.job.JobPoster;
import com.obvavik.webhook.job.JobsQueue;
import com.obvavik.webhook.job.JobsThread;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the events of the platform into jobs for the webhooks whose event filters match them.
 */
public final class WebhookManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookManager.class);

  private static final WebhookManager INSTANCE = new WebhookManager();

  private final JobsQueue queue = new JobsQueue();
  private final EventsStore eventsStore = new EventsStore();
  /**
   * reloadEventFilters swaps in a whole new map, and volatile makes it visible to fireEvent.
   * Because the map is concurrent, puts during iteration don't throw.
   */
  private volatile Map<Long, EventFilter> filters = new ConcurrentHashMap<>();

  private WebhookManager() {
  }

  public static WebhookManager getInstance() {
    return INSTANCE;
  }

  /**
   * Loads the event filters and starts the threads that post and retry the jobs.
   */
  public void start(Database db) throws DatabaseException {
    // Filters are in place before the threads start; each call to start starts two more threads.
    reloadEventFilters(db);
    startThread(new JobsThread(this.queue, this.eventsStore), "webhook-jobs");
    startThread(new FailedJobsThread(this.queue, this.eventsStore), "webhook-failed-jobs");
  }

  private static void startThread(Runnable runnable, String name) {
    Thread thread = new Thread(runnable, name);
    // Daemon threads don't keep the JVM alive once the other threads end.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Stores the event and queues a job for each webhook whose filter matches it.
   */
  public void fireEvent(Event event) {
    this.eventsStore.put(event);
    for (EventFilter filter : this.filters.values()) {
      if (filter.matches(event)) {
        // One job per webhook per event, so an event matching two webhooks queues two jobs.
        this.queue.add(new Job(filter.webhookId(), List.of(event.getId())));
      }
    }
  }

  /**
   * Replaces any filter of the same webhook, so updated events and groups take effect.
   * synchronized, so a put can't land in a map that a running reload is about to replace.
   */
  public synchronized void addEventFilters(Webhook webhook) {
    this.filters.put(webhook.getId(), new EventFilter(webhook));
  }

  /**
   * Rebuilds the filters from the webhooks that are active, in error or in warning.
   */
  public synchronized void reloadEventFilters(Database db) throws QueryFailedException {
    // Built apart and swapped in with one assignment, so fireEvent never sees a half-filled map;
    // webhooks in other statuses, such as pending, get no filter.
    Map<Long, EventFilter> reloaded = new ConcurrentHashMap<>();
    for (Webhook webhook : WebhookQuery.listWebhooksByStatus(db, Webhook.Status.ACTIVE, Webhook.Status.ERROR, Webhook.Status.WARNING)) {
      reloaded.put(webhook.getId(), new EventFilter(webhook));
    }
    this.filters = reloaded;
  }

  public @Nullable Job getJob(Long id) {
    return this.queue.get(id);
  }

  public @Nullable Job getFailedJob(Long id) {
    return this.queue.getFailed(id);
  }

  /**
   * Pings the target of the webhook; null when the webhook cannot be loaded.
   */
  public @Nullable JobPoster sendPing(long webhookId) {
    // A load failure is logged and reported as null, the same as a missing webhook.
    try (Database db = Database.open()) {
      Webhook webhook = WebhookQuery.getWebhook(db, webhookId);
      if (webhook == null) return null;
      JobPoster poster = new JobPoster();
      // The ping's result isn't returned here; callers read getErrorMessage on the poster.
      poster.ping(webhook);
      return poster;
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to load webhook {} for a ping", webhookId, ex);
      return null;
    }
  }

  /**
   * Matches when one of the events "object.action" matches, either side may be "*", or there are
   * none; and the event's group is one of the groups and projects, or there are none.
   */
  private record EventFilter(long webhookId, List<String> events, Set<String> groups) {

    /**
     * Groups and projects merge into one set, so an event matches if its group names either.
     */
    EventFilter(Webhook webhook) {
      this(webhook.getId(), split(webhook.getEvents()), new HashSet<>(split(webhook.getGroups())));
      this.groups.addAll(split(webhook.getProjects()));
    }

    private static List<String> split(@Nullable String list) {
      // Null or empty gives no entries, which matches everything; "a,b" gives ["a","b"] without
      // trimming.
      return list == null || list.isEmpty() ? List.of() : List.of(list.split(","));
    }

    boolean matches(Event event) {
      // E.g. events ["document.*"] and groups {sales}: a moved document in sales matches, while a
      // created document in other, or an event with a null group, does not.
      return (this.events.isEmpty() || this.events.stream().anyMatch(e -> matches(e, event)))
          && (this.groups.isEmpty() || this.groups.contains(event.getGroup()));
    }

    private static boolean matches(String filter, Event event) {
      // E.g. "document.*" splits into ["document", "*"]; the first part is compared with the
      // object type, the second with the action text.
      String[] parts = filter.split("\\.");
      return ("*".equals(parts[0]) || parts[0].equals(event.getObjectType()))
          && ("*".equals(parts[1]) || parts[1].equals(event.getAction().toString()));
    }
  }
}
