/*
 * Lists every webhook that belongs to one OAuth client. The client string parameter is resolved to
 * a Client through OAuthQuery, and that client's internal ID is used to fetch its webhooks. Each
 * webhook is printed with writeWebhook inside a "webhooks" object and collection. An unknown
 * client gives a NOT_FOUND error with INVALID_CLIENT, and access is guarded by a
 * ManageWebhookCheck.
 */
package com.obvavik.webhook;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageWebhookCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.webhook.web.WebhookErrorID;

import java.io.IOException;
import java.util.List;

/**
 * Allows a client to list their webhooks.
 *
 *  <h3>Parameters:</h3>
 *  <table border='1' cellspacing='0'>
 *  <tr><th>Parameter</th><th>Description</th></tr>
 *  <tr><td>client</td>   <td>The client ID</td></tr>
 *  </table>
 */
@Requires(parameters = "client" )
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListWebhooksForClient implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client);
    Database db = req.getDatabase();
    // The assert only fires when the JVM runs with assertions enabled, so on its own it does not
    // stop a null from reaching getClient.
    assert clientId != null;
    Client client = OAuthQuery.getClient(db, clientId);
    if (client != null) {
      // The list query takes the Client's own getId(), not the string that came in the request.
      List<Webhook> webhooks = WebhookQuery.listWebhooksByClientID(db, client.getId());
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("webhooks");
      // The start and end calls must pair in this nesting order. With no webhooks, the output is
      // still the object holding an empty collection.
      out.startCollection("webhooks", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Webhook webhook : webhooks) {
        out.writeWebhook(webhook);
      }
      out.endCollection();
      out.endObject();
      out.flush();
    } else {
      // The status is NOT_FOUND, but the error ID is INVALID_CLIENT, unlike the webhook lookups,
      // which use WEBHOOK_NOT_FOUND.
      res.setError(GeneratorStatus.NOT_FOUND, WebhookErrorID.INVALID_CLIENT, "Unable to find client");
    }
  }
}
