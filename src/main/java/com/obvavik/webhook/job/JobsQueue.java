/*
 * Holds jobs waiting to be posted in a FIFO blocking queue, with an index by id so they can be
 * looked up. Failed jobs are held in a separate map by id. A job leaves the index when next takes
 * it, so get finds only jobs still waiting. Failed jobs stay until removeFailed.
 */
package com.obvavik.webhook.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * The jobs waiting to be posted, and the failed jobs waiting to be retried.
 */
public final class JobsQueue {

  private final BlockingQueue<Job> queue = new LinkedBlockingQueue<>();
  private final Map<Long, Job> queued = new ConcurrentHashMap<>();
  private final Map<Long, Job> failed = new ConcurrentHashMap<>();

  public void add(Job job) {
    // Indexed before being queued; in the other order a taker could remove the index entry before
    // the put and leave it stale.
    this.queued.put(job.getID(), job);
    this.queue.add(job);
  }

  /**
   * Waits for the next job; null when none came in time.
   */
  public @Nullable Job next(long timeout, TimeUnit unit) throws InterruptedException {
    // Blocks up to the timeout; null means nothing arrived, and the index is then left untouched.
    Job job = this.queue.poll(timeout, unit);
    if (job != null) this.queued.remove(job.getID());
    return job;
  }

  public @Nullable Job get(long id) {
    return this.queued.get(id);
  }

  /**
   * Adds one to the job's retry count and puts it in the failed jobs, due 2^(count-1) seconds ahead.
   */
  public void addFailed(Job job) {
    // The count and due time are updated before the job becomes visible in the failed map.
    job.failed();
    this.failed.put(job.getID(), job);
  }

  public @Nullable Job getFailed(long id) {
    return this.failed.get(id);
  }

  public List<Long> getFailedJobIDs() {
    // A copy, so callers can iterate while jobs are being removed.
    return new ArrayList<>(this.failed.keySet());
  }

  public void removeFailed(long id) {
    this.failed.remove(id);
  }
}
