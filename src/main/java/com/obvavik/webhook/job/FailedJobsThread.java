/*
 * Keeps an in-memory schedule of failed job IDs ordered by retry time. It is seeded from the
 * queue's failed list at construction and topped up after every pass. The run loop takes the due
 * entries and reloads each job from the queue. processJob then loads the job's webhook inside a
 * transaction and posts the cached events. Depending on the outcome it removes the job, marks the
 * webhook UNREACHABLE after maxRetries, or re-adds the job through addFailed and reschedules it.
 * retrySchedule and scheduledJobs are changed together while holding the lock on retrySchedule.
 */
package com.obvavik.webhook.job;

import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventsStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retries posting webhook jobs that previously failed.
 */
public class FailedJobsThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(FailedJobsThread.class);

  /**
   * Caps each sleep, so jobs that failed elsewhere are found by the refresh within about ten
   * seconds even when the schedule is empty or the next retry is far off.
   */
  private static final long CHECK_INTERVAL_SECONDS = 10L;

  private final JobsQueue queue;
  private final EventsStore eventsStore;
  private final JobPoster poster;

  /**
   * Static, so stop() ends the loop of every instance; volatile so the running thread sees the
   * write. The flag is checked only between steps, so a sleep already under way finishes first.
   */
  private static volatile boolean shouldStop = false;

  // Priority queue for efficient retry scheduling
  private final PriorityQueue<ScheduledJob> retrySchedule;
  /**
   * Lets refreshRetrySchedule skip IDs already queued; an entry leaves this map when its job is
   * polled for retry.
   */
  private final Map<Long, ScheduledJob> scheduledJobs;

  // Maximum number of retries per job
  private static int maxRetries = 12;

  /**
   * Reads the failed list at once, so the queue must already be usable when this thread is built.
   */
  public FailedJobsThread(JobsQueue q, EventsStore cache) {
    this.queue = q;
    this.eventsStore = cache;
    this.poster = new JobPoster();
    this.retrySchedule = new PriorityQueue<>(Comparator.comparingLong(sj -> sj.retryTime));
    this.scheduledJobs = new ConcurrentHashMap<>();
    initializeRetrySchedule();
  }

  /**
   * Static and read at each failed post, so a new limit applies to every instance from its next
   * failure.
   */
  public static void setMaxRetries(int maxRetries) {
    FailedJobsThread.maxRetries = maxRetries;
  }

  @Override
  public void run() {
    LOGGER.info("Webhook failed jobs retry thread started");

    while (!shouldStop) {
      try {
        long now = System.currentTimeMillis();
        List<ScheduledJob> jobsToRetry;

        // Get jobs ready for retry
        synchronized (this.retrySchedule) {
          jobsToRetry = new ArrayList<>();
          // Takes every entry that is due, in time order: with now = 1000, entries at 900 and 1000
          // are taken and one at 1001 stays.
          while (!this.retrySchedule.isEmpty() && this.retrySchedule.peek().retryTime <= now) {
            ScheduledJob scheduled = this.retrySchedule.poll();
            jobsToRetry.add(scheduled);
            // Once removed, the refresh re-adds the job if it is still in the queue's failed list
            // after processing.
            this.scheduledJobs.remove(scheduled.jobId);
          }
        }

        // Process jobs outside of synchronized block
        for (ScheduledJob scheduled : jobsToRetry) {
          // A null here means the job left the failed list after it was scheduled.
          Job job = this.queue.getFailed(scheduled.jobId);
          if (shouldStop) break;

          if (job != null) {
            processJob(job);
          } else {
            LOGGER.debug("Webhook failed job {} no longer exists, skipping", scheduled.jobId);
          }
        }

        // Refresh schedule periodically to catch new jobs
        refreshRetrySchedule();

        // Calculate sleep time
        long sleepTime = calculateSleepTime(now);
        // sleepTime is zero or negative when the head entry is already due, and then the next pass
        // starts at once.
        if (sleepTime > 0 && !shouldStop) {
          TimeUnit.MILLISECONDS.sleep(sleepTime);
        }

      } catch (InterruptedException ex) {
        if (!shouldStop) {
          LOGGER.warn("Webhook failed jobs thread interrupted unexpectedly");
        }
        // Restores the interrupt flag for the caller before leaving the loop.
        Thread.currentThread().interrupt();
        break;
      } catch (Exception ex) {
        LOGGER.error("Webhook failed job thread error", ex);
        // Sleep a bit before retrying to avoid tight error loop
        try {
          // Keeps a repeating error from spinning the loop.
          TimeUnit.SECONDS.sleep(5L);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }

    LOGGER.info("Webhook failed jobs retry thread stopped");
  }

  public static void stop() {
    shouldStop = true;
  }

  private void initializeRetrySchedule() {
    List<Long> jobIDs = this.queue.getFailedJobIDs();
    LOGGER.info("Initializing webhook retry schedule with {} failed jobs", jobIDs.size());

    for (Long id : jobIDs) {
      Job job = this.queue.getFailed(id);
      if (job != null) {
        scheduleJob(job);
      }
    }
  }

  /**
   * Fetches only IDs missing from scheduledJobs, so known jobs cost no getFailed call per pass.
   */
  private void refreshRetrySchedule() {
    List<Long> jobIDs = this.queue.getFailedJobIDs();

    for (Long id : jobIDs) {
      if (!this.scheduledJobs.containsKey(id)) {
        Job job = this.queue.getFailed(id);
        if (job != null) {
          scheduleJob(job);
        }
      }
    }
  }

  private void scheduleJob(Job job) {
    // The retry time is copied when scheduled, so a later change in the job does not move this
    // entry.
    ScheduledJob scheduled = new ScheduledJob(job.getID(), job.getRetryDateTime());
    synchronized (this.retrySchedule) {
      this.retrySchedule.offer(scheduled);
      this.scheduledJobs.put(job.getID(), scheduled);
    }
    LOGGER.debug("Scheduled webhook job {} for retry at {}", job.getID(), new Date(job.getRetryDateTime()));
  }

  /**
   * Head due in 3000 ms gives 3000; head due in 60000 ms gives 10000; head overdue by 500 ms gives
   * -500, which run treats as no sleep.
   */
  private long calculateSleepTime(long now) {
    synchronized (this.retrySchedule) {
      if (this.retrySchedule.isEmpty()) {
        return TimeUnit.SECONDS.toMillis(CHECK_INTERVAL_SECONDS);
      }

      long nextRetryTime = this.retrySchedule.peek().retryTime;
      long timeUntilNext = nextRetryTime - now;
      return Math.min(timeUntilNext, TimeUnit.SECONDS.toMillis(CHECK_INTERVAL_SECONDS));
    }
  }

  /**
   * Runs one retry in its own connection and transaction; each early return aborts, except the
   * missing-events path, which commits.
   */
  private void processJob(Job job) {
    // Open a new connection
    try (Database db = Database.open()) {

      // Create transaction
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
          // Reschedule the failed job
          scheduleJob(job);
          return;
        }

        // If the webhook doesn't exist anymore, remove the failed job
        if (webhook == null) {
          LOGGER.warn("Webhook with ID {} no longer exists, removing failed job", job.getWebhookID());
          // With the webhook gone nothing is written, so the transaction is aborted after the job
          // is dropped.
          this.queue.removeFailed(job.getID());
          tr.abort();
          return;
        }

        // Don't retry for inactive webhooks
        Webhook.Status status = webhook.getStatus();
        if (status == Webhook.Status.PENDING ||
            status == Webhook.Status.DISABLED ||
            status == Webhook.Status.UNREACHABLE) {
          LOGGER.info("Removing failed job for webhook {} with status {}",
              job.getWebhookID(), status);
          // Jobs for PENDING, DISABLED or UNREACHABLE webhooks are dropped, not kept for later.
          this.queue.removeFailed(job.getID());
          tr.abort();
          return;
        }

        // Retrieve the actual events from cache
        Collection<Event> events = new ArrayList<>();
        boolean missingEvents = false;

        for (String eventID : job.getEvents()) {
          Event event = this.eventsStore.get(eventID);
          if (event == null) {
            LOGGER.error("Failed to load event with ID {} from cache for webhook {} with URL {}",
                eventID, webhook.getId(), webhook.getURL());

            webhook.setStatus(Webhook.Status.ERROR);
            // Any missing event drops the whole job, even when others were found; JobsThread
            // instead posts whatever events remain.
            missingEvents = true;
          } else {
            events.add(event);
          }
        }

        // If events are missing, remove the failed job and move on
        if (missingEvents) {
          LOGGER.warn("Removing failed webhook job {} due to missing events", job.getID());
          this.queue.removeFailed(job.getID());
          try {
            // A failed commit is only logged; the job has already been removed from the failed
            // list.
            tr.commit();
          } catch (CommitTransactionException ex) {
            LOGGER.error("Failed to commit transaction", ex);
          }
          return;
        }

        // If events are available and webhook in suitable state, retry posting
        boolean success = this.poster.post(webhook, events);

        if (!success) {
          // Check if we've exceeded the maximum number of retries
          if (job.getRetryCount() >= maxRetries) {
            LOGGER.warn("Job {} exceeded max retries ({}), marking webhook {} as unreachable",
                job.getID(), maxRetries, webhook.getId());
            webhook.setStatus(Webhook.Status.UNREACHABLE);
            this.queue.removeFailed(job.getID());
          } else {
            // Job will be rescheduled with updated retry time
            LOGGER.debug("Job {} failed (retry {}/{}), rescheduling",
                job.getID(), job.getRetryCount(), maxRetries);
            webhook.setStatus(Webhook.Status.WARNING);
            // The queue sets the new retry time, so the job is read back before scheduling.
            this.queue.addFailed(job);

            // Reload the job to get the updated retry time
            Job updatedJob = this.queue.getFailed(job.getID());
            if (updatedJob != null) {
              scheduleJob(updatedJob);
            }
          }
        } else {
          LOGGER.info("Webhook job {} successfully processed after {} retries",
              job.getID(), job.getRetryCount());
          this.queue.removeFailed(job.getID());
          // A successful retry makes the webhook ACTIVE again, whatever WARNING or ERROR status it
          // had.
          webhook.setStatus(Webhook.Status.ACTIVE);
        }

        tr.commit();

      } catch (DatabaseException ex) {
        // The job is not rescheduled here; the refresh picks it up again if it is still in the
        // failed list.
        tr.abort();
        LOGGER.error("Database error processing failed job", ex);
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      // Reschedule in case of connection errors
      scheduleJob(job);
    }
  }

  /**
   * Helper class to store scheduled retry information.
   */
  private static class ScheduledJob {
    /**
     * Boxed, to match the Long keys of scheduledJobs.
     */
    final Long jobId;
    final long retryTime;

        ScheduledJob(final Long jobId, final long retryTime) {
            this.jobId = jobId;
            this.retryTime = retryTime;
        }
  }
}
