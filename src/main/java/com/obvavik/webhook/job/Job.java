package com.obvavik.webhook.job;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The events to post to one webhook, and when a failed post is retried.
 */
public final class Job {

  /**
   * Shared by all jobs, so ids are unique within the process and start at 1.
   */
  private static final AtomicLong NEXT_ID = new AtomicLong(1);

  private final long id = NEXT_ID.getAndIncrement();
  private final long webhookId;
  private final List<String> events;
  /**
   * volatile so that threads other than the one recording failures see the latest count and due
   * time.
   */
  private volatile int retryCount = 0;
  private volatile long retryDateTime = 0;

  public Job(long webhookId, List<String> events) {
    this.webhookId = webhookId;
    this.events = events;
  }

  public long getID() {
    return this.id;
  }

  public long getWebhookID() {
    return this.webhookId;
  }

  public List<String> getEvents() {
    return this.events;
  }

  public int getRetryCount() {
    return this.retryCount;
  }

  /**
   * When the next retry is due, in milliseconds since the epoch; 0 before any failure.
   */
  public long getRetryDateTime() {
    return this.retryDateTime;
  }

  void failed() {
    this.retryCount++;
    // The delay doubles with each failure: 1 s after the first, 2 s after the second, 4 s after
    // the third.
    this.retryDateTime = System.currentTimeMillis() + (1000L << (this.retryCount - 1));
  }
}
