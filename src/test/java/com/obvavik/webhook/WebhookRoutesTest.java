/*
 * Tests the webhook management routes by calling TestService.manage with a route name and
 * key=value parameters, then checking the returned code, content type and body text. The route's
 * suffix picks JSON or XML output, and number reads a numeric field such as the new webhook's id
 * or the error id. Most tests first store a webhook for client crm through create and then act on
 * it by its id. Tests never remove a webhook they did not create.
 */
package com.obvavik.webhook;

import static com.obvavik.webhook.TestService.manage;
import static com.obvavik.webhook.TestService.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.webhook.TestService.Answer;

import org.junit.jupiter.api.Test;

class WebhookRoutesTest {

  private static long create(String... more) throws Exception {
    String[] parameters = new String[more.length + 2];
    parameters[0] = "client=crm";
    parameters[1] = "url=http://localhost/hook";
    System.arraycopy(more, 0, parameters, 2, more.length);
    return number(manage("create-webhook.json", parameters), "id");
  }

  @Test
  void createStoresPendingWebhookOfClient() throws Exception {
    // status=active is sent, yet the answer must report pending, so a new webhook's status comes
    // from the route and not from the request.
    Answer answer = manage("create-webhook.json", "client=crm", "url=http://localhost/a", "events=document.created",
        "groups=sales", "projects=launch", "format=json", "status=active");
    assertEquals(200, answer.code());
    assertTrue(answer.type().startsWith("application/json"), answer.type());
    assertTrue(answer.body().startsWith("{\"webhook\":{\"id\":"), answer.body());
    assertTrue(answer.body().contains("\"client\":\"crm\",\"events\":\"document.created\",\"groups\":\"sales\",\"projects\":\"launch\","
        + "\"object\":\"minimal\",\"format\":\"json\""), answer.body());
    assertTrue(answer.body().contains("\"status\":\"pending\""), answer.body());
    // An unknown client gets 404 with error id 5889, the same id an existing client gets when it
    // names another client's webhook.
    Answer unknown = manage("create-webhook.json", "client=nobody", "url=http://localhost/a");
    assertEquals(404, unknown.code());
    assertEquals(5889, number(unknown, "id"));
  }

  @Test
  void getWritesWebhookInXml() throws Exception {
    long id = create("name=get-me");
    // With no suffix on the route name, the answer is expected to be XML.
    Answer answer = manage("get-webhook", "client=crm", "webhook=" + id);
    assertTrue(answer.type().startsWith("application/xml"), answer.type());
    assertTrue(answer.body().contains("<webhook id=\"" + id + "\" name=\"get-me\" url=\"http://localhost/hook\" client=\"crm\""), answer.body());
    Answer missing = manage("get-webhook.json", "client=crm", "webhook=999999");
    assertEquals(404, missing.code());
    assertEquals(5901, number(missing, "id"));
  }

  @Test
  void updateIsStoredAndClearsLists() throws Exception {
    long id = create("events=document.created", "groups=sales");
    // An empty events value clears the list, while groups, which is not sent, keeps its stored
    // value; insecuressl=TRUE is read case-insensitively and stored as true.
    Answer answer = manage("update-webhook.json", "client=crm", "webhook=" + id, "events=", "object=basic",
        "insecuressl=TRUE", "status=disabled");
    assertTrue(answer.body().startsWith("{\"webhook\":{\"id\":" + id), answer.body());
    String stored = manage("get-webhook.json", "client=crm", "webhook=" + id).body();
    assertTrue(stored.contains("\"groups\":\"sales\",\"object\":\"basic\""), stored);
    assertTrue(stored.contains("\"insecuressl\":true,\"status\":\"disabled\""), stored);
    // A cleared list is left out of the output entirely rather than written as an empty string.
    assertTrue(!stored.contains("events"), stored);
  }

  @Test
  void deleteRemovesWebhook() throws Exception {
    long id = create();
    Answer answer = manage("delete-webhook.xml", "client=crm", "webhook=" + id);
    assertEquals("<webhook-delete></webhook-delete>", answer.body());
    assertEquals(404, manage("get-webhook.json", "client=crm", "webhook=" + id).code());
  }

  @Test
  void listHoldsOnlyTheClientsWebhooks() throws Exception {
    // Client other gets its own webhook here, so its list must begin with that id and hold no
    // nested array.
    long id = number(manage("create-webhook.json", "client=other", "url=http://localhost/o"), "id");
    Answer json = manage("list-webhooks-for-client.json", "client=other");
    assertTrue(json.body().matches("\\{\"webhooks\":\\[\\{\"id\":" + id + ",[^\\[]*\\}\\]\\}"), json.body());
    Answer xml = manage("list-webhooks-for-client.xml", "client=other");
    assertTrue(xml.body().matches("<webhooks><webhook id=\"" + id + "\"[^>]*></webhook></webhooks>"), xml.body());
  }

  @Test
  void rejectsInvalidDetails() throws Exception {
    long taken = create("name=taken");
    long id = create();
    // Each case pairs the expected error id with the single detail sent; two different bad event
    // values share one id.
    String[][] cases = {
      { "5890", "name=taken" }, { "5891", "url=http://bad host/" }, { "5892", "object=full" },
      { "5893", "format=csv" }, { "5894", "projects=sales" }, { "5895", "groups=launch" },
      { "5896", "events=document.closed" }, { "5896", "events=group.moved" }, { "5897", "status=gone" },
    };
    for (String[] c : cases) {
      Answer answer = manage("update-webhook.json", "client=crm", "webhook=" + id, c[1]);
      assertEquals(400, answer.code(), c[1]);
      assertEquals(Long.parseLong(c[0]), number(answer, "id"), c[1]);
    }
    // A webhook may keep its own name even though another check rejects that name for a different
    // webhook, and wildcard event patterns are accepted.
    assertEquals(200, manage("update-webhook.json", "client=crm", "webhook=" + taken, "name=taken", "events=*.deleted,x.*").code());
  }

  @Test
  void refusesAnotherClientsWebhook() throws Exception {
    long id = create();
    for (String route : new String[] { "get-webhook.json", "update-webhook.json", "delete-webhook.json", "send-ping.json" }) {
      Answer answer = manage(route, "client=other", "webhook=" + id);
      assertEquals(400, answer.code(), route);
      assertEquals(5889, number(answer, "id"), route);
    }
    // The owner can still read the webhook, so the refused delete left it in place.
    assertEquals(200, manage("get-webhook.json", "client=crm", "webhook=" + id).code());
  }
}
