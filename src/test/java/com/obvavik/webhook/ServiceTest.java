/*
 * Checks access and parameters on the routes. Users without the role, and callers with no
 * credentials, get 403 with error 1003. An empty required parameter gives 400 with error 1004, in
 * the XML format that was asked for.
 */
package com.obvavik.webhook;

import static com.obvavik.webhook.TestService.call;
import static com.obvavik.webhook.TestService.manage;
import static com.obvavik.webhook.TestService.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.webhook.TestService.Answer;

import org.junit.jupiter.api.Test;

class ServiceTest {

  @Test
  void refusesCallersWithoutTheRole() throws Exception {
    long id = number(manage("create-webhook.json", "client=crm", "url=http://localhost/x"), "id");
    // A null user sends no Authorization header; it is refused the same way as guest.
    for (String user : new String[] { "guest", null }) {
      Answer answer = call(user, "delete-webhook.json", "client=crm", "webhook=" + id);
      assertEquals(403, answer.code());
      assertEquals(1003, number(answer, "id"));
    }
    // The webhook still exists, so the refused deletes changed nothing.
    assertEquals(200, manage("get-webhook.json", "client=crm", "webhook=" + id).code());
  }

  @Test
  void refusesMissingParameter() throws Exception {
    // An empty value counts as a missing parameter.
    Answer answer = manage("get-webhook.xml", "client=crm", "webhook=");
    assertEquals(400, answer.code());
    assertTrue(answer.type().startsWith("application/xml"), answer.type());
    assertTrue(answer.body().contains("id=\"1004\" message=\"Missing parameter: webhook\""), answer.body());
  }
}
