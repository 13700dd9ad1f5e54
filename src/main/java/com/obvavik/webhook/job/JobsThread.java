package com.obvavik.webhook.job;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts webhook jobs.
 */
public final class JobsThread implements Runnable {

  /**
   * Flag to control the running state of this thread.
   */
  private static volatile boolean running = true;

  private static final Logger LOGGER = LoggerFactory.getLogger(JobsThread.class);

  private final JobsQueue queue;
  private final EventsStore eventsStore;
  private final JobPoster poster;

  public JobsThread(JobsQueue jobs, EventsStore eventsStore) {
    this.queue = jobs;
    this.eventsStore = eventsStore;
    this.poster = new JobPoster();
  }

  @Override
  public void run() {
    while (running) {
      // Any exception other than an interrupt is logged and the loop continues at once, with no
      // pause.
      try {
        // Wait for the next job
        Job job = this.queue.next(5, TimeUnit.SECONDS);
        // A null job is skipped. Because the wait is bounded, the loop rechecks running at least
        // every 5 seconds.
        if (job != null) {
          processJob(job);
        }
      } catch (InterruptedException ex) {
        // Thread interrupted, restore interrupt status and exit
        Thread.currentThread().interrupt();
        break;
      } catch (Exception ex) {
        // Log unexpected errors but keep the thread running
        LOGGER.error("Error processing jobs", ex);
      }
    }
  }

  /**
   * Stop the jobs thread gracefully.
   */
  public static void stop() {
    // Static and never set back to true, so this stops every instance, including ones started
    // later.
    running = false;
  }

  private void processJob(Job job) {
    // Open a connection
    try (Database db = Database.open()) {
      // Create a new transaction
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        // Try to load the webhook
        Webhook webhook;
        try {
          webhook = WebhookQuery.getWebhook(db, job.getWebhookID());
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load webhook with ID {}", job.getWebhookID(), ex);
          tr.abort();
          return;
        }

        // If the webhook doesn't exist anymore, ignore the job
        if (webhook == null) {
          // Here and in the status check below, the job is dropped. Nothing is added to the failed
          // queue.
          LOGGER.warn("Failed to load webhook with ID {}", job.getWebhookID());
          tr.abort();
          return;
        }

        // Don't post jobs for inactive webhooks
        Webhook.Status status = webhook.getStatus();
        if (status == Webhook.Status.PENDING ||
            status == Webhook.Status.DISABLED ||
            status == Webhook.Status.UNREACHABLE) {
          LOGGER.info("Ignoring webhook with ID {} and status {}",
              job.getWebhookID(), webhook.getStatus());
          tr.abort();
          return;
        }

        // Retrieve the actual events from cache
        List<Event> events = new ArrayList<>();
        // Events missing from the store are skipped. The job is posted with whatever was found and
        // is only dropped when none were found.
        for (String eventId : job.getEvents()) {
          Event event = this.eventsStore.get(eventId);
          if (event == null) {
            LOGGER.error("Failed to load event with ID {} from cache for webhook {} with URL {}",
                eventId, webhook.getId(), webhook.getURL());
            // Mark webhook as having errors
            webhook.setStatus(Webhook.Status.ERROR);
            // Continue processing other events
            continue;
          }
          events.add(event);
        }

        // Ignore jobs without events
        if (events.isEmpty()) {
          LOGGER.error("Ignoring job {} without events for webhook {}",
              job.getID(), webhook.getId());
          tr.abort();
          return;
        }

        LOGGER.debug("Found new job for webhook {} with {} events",
            webhook.getId(), events.size());

        // Send the job and process the result
        boolean success = this.poster.post(webhook, events);

        // If failed, add it to the failed queue and set the status to WARNING
        if (!success) {
          webhook.setStatus(Webhook.Status.WARNING);
          // FailedJobsThread schedules this job on its next refresh of the failed queue.
          this.queue.addFailed(job);
        }

        // Commit the transaction
        tr.commit();
      } catch (DatabaseException ex) {
        // Database error during transaction
        tr.abort();
        // After a database error the job is neither retried nor added to the failed queue.
        LOGGER.error("Database error processing failed job", ex);
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
    }
  }
}
