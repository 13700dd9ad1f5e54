/*
 * Tests delivery end to end against the running service. Webhooks are created through the HTTP
 * routes, events are fired straight into the manager, and local targets record what they receive.
 * The tests cover filtering and payload shape, retry after a failed post, giving up after the
 * retry limit, and ping answers. Delivery runs on background threads, so state is read by polling
 * routes or waiting on the targets' queues.
 */
package com.obvavik.webhook;

import static com.obvavik.webhook.TestService.createActive;
import static com.obvavik.webhook.TestService.manage;
import static com.obvavik.webhook.TestService.number;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.webhook.TestService.Answer;
import com.obvavik.webhook.TestService.Target;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventAction;
import com.obvavik.webhook.job.FailedJobsThread;
import com.obvavik.webhook.manager.WebhookManager;

import org.junit.jupiter.api.Test;

class DeliveryTest {

  /**
   * Every event uses object id 42, which the payload assertions expect.
   */
  private static void fire(String object, EventAction action, String group) {
    WebhookManager.getInstance().fireEvent(new Event(object, action, "42", group));
  }

  private static void awaitStatus(long webhook, String status) throws Exception {
    String body = "";
    // Polls every 100 ms up to 250 times, about 25 s, until the JSON shows the status; the final
    // assert reports the last body.
    for (int i = 0; i < 250 && !body.contains("\"status\":\"" + status + "\""); i++) {
      Thread.sleep(100);
      body = manage("get-webhook.json", "client=crm", "webhook=" + webhook).body();
    }
    assertTrue(body.contains("\"status\":\"" + status + "\""), body);
  }

  /**
   * The failed job of the webhook, found by asking get-job for each job id in turn.
   */
  private static Answer failedJob(long webhook) throws Exception {
    // Job ids are shared by the process and start at 1, so this scans ids 1 to 199 and returns the
    // first failed job of this webhook.
    for (int id = 1; id < 200; id++) {
      Answer answer = manage("get-job.json", "id=" + id, "failed=true");
      if (answer.code() == 200 && number(answer, "webhook") == webhook) return answer;
    }
    throw new AssertionError("No failed job for webhook " + webhook);
  }

  @Test
  void postsEventsToMatchingWebhooksOnly() throws Exception {
    try (Target json = new Target(); Target xml = new Target()) {
      // Gets any action on documents in sales, as JSON with the basic payload, so group and date
      // are posted.
      long moved = createActive("client=crm", "url=" + json.url(), "events=document.*", "groups=sales", "format=json", "object=basic");
      // Without a format, this webhook's posts are expected in XML; it gets any created object in
      // project launch.
      createActive("client=crm", "url=" + xml.url(), "events=*.created", "projects=launch");
      fire("document", EventAction.MOVED, "sales");
      String request = json.requests.poll(10, SECONDS);
      assertNotNull(request);
      assertTrue(request.matches("application/json\\S* \\{\"events\":\\[\\{\"id\":\"[-0-9a-f]+\",\"type\":\"document.moved\","
          + "\"object\":\"42\",\"group\":\"sales\",\"date\":\"[-0-9T:.]+Z\"}]}"), request);
      // This one matches neither webhook: the first wants sales and the second wants launch.
      fire("document", EventAction.CREATED, "other");
      fire("comment", EventAction.CREATED, "launch");
      request = xml.requests.poll(10, SECONDS);
      assertNotNull(request);
      // Only the comment in launch reaches the XML target, carrying just id, type and object.
      assertTrue(request.matches("application/xml\\S* <events><event id=\"[-0-9a-f]+\" type=\"comment.created\" object=\"42\"></event></events>"), request);
      assertTrue(json.requests.isEmpty() && xml.requests.isEmpty());
      // Clearing groups and setting projects to launch must reach the manager's filter, since the
      // deleted document in launch is then expected at the JSON target.
      manage("update-webhook.json", "client=crm", "webhook=" + moved, "groups=", "projects=launch");
      fire("document", EventAction.DELETED, "launch");
      request = json.requests.poll(10, SECONDS);
      assertNotNull(request);
      assertTrue(request.contains("\"type\":\"document.deleted\""), request);
    }
  }

  @Test
  void retriesFailedPost() throws Exception {
    try (Target target = new Target()) {
      target.status = 500;
      long webhook = createActive("client=crm", "url=" + target.url(), "events=member.created");
      fire("member", EventAction.CREATED, null);
      assertNotNull(target.requests.poll(10, SECONDS));
      // After the failed post the webhook is expected in the warning status.
      awaitStatus(webhook, "warning");
      Answer job = failedJob(webhook);
      // After one failure the job shows retry count 1, a due time and its one event id.
      assertTrue(job.body().matches("\\{\"id\":\\d+,\"webhook\":" + webhook + ",\"retry-count\":1,\"next-retry\":\"[^\"]+\","
          + "\"events\":\\[\\{\"id\":\"[-0-9a-f]+\"}]}"), job.body());
      target.status = 200;
      // The retry is due about 1 s after the failure; the 20 s wait covers it.
      assertNotNull(target.requests.poll(20, SECONDS));
      awaitStatus(webhook, "active");
      // Once delivered, the job leaves the failed jobs and get-job answers 404 with error id 5902.
      Answer gone = manage("get-job.json", "id=" + number(job, "id"), "failed=true");
      assertEquals(404, gone.code());
      assertEquals(5902, number(gone, "id"));
    }
  }

  @Test
  void givesUpAfterMaxRetries() throws Exception {
    // With one retry allowed, the first post and the retry both fail, so the target sees exactly 2
    // requests; the limit is static, so finally restores 12 for the other tests.
    FailedJobsThread.setMaxRetries(1);
    try (Target target = new Target()) {
      target.status = 503;
      long webhook = createActive("client=crm", "url=" + target.url(), "events=member.deleted");
      fire("member", EventAction.DELETED, null);
      awaitStatus(webhook, "unreachable");
      assertEquals(2, target.requests.size());
    } finally {
      FailedJobsThread.setMaxRetries(12);
    }
  }

  @Test
  void pingAnswers() throws Exception {
    try (Target target = new Target()) {
      // The webhook stays pending; a ping needs no activation.
      long webhook = number(manage("create-webhook.json", "client=crm", "url=" + target.url()), "id");
      // A successful ping answers an empty JSON object.
      assertEquals("{}", manage("send-ping.json", "client=crm", "webhook=" + webhook).body());
      // Without the echoed header the ping is refused with 400 and error id 5899.
      target.echo = false;
      Answer header = manage("send-ping.json", "client=crm", "webhook=" + webhook);
      assertEquals(400, header.code());
      assertEquals(5899, number(header, "id"));
      // A 500 from the target gives 400 with error id 5898, checked here in the XML form.
      target.status = 500;
      Answer code = manage("send-ping.xml", "client=crm", "webhook=" + webhook);
      assertEquals(400, code.code());
      assertTrue(code.body().contains("id=\"5898\""), code.body());
    }
  }
}
