/*
 * Creates a webhook for an OAuth client in the pending state. The caller must pass a
 * manage-webhook permission check. The client named by the client parameter is looked up, then
 * WebhookDetails reads the remaining parameters. The webhook is inserted and echoed back as XML or
 * JSON. Each failed step returns early, so nothing is inserted and only the error set on the
 * response is sent.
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
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.webhook.web.WebhookDetails;
import com.obvavik.webhook.web.WebhookErrorID;

import java.io.IOException;
import java.util.Date;

/**
 * Allows a client to create a webhook, stored as pending.
 *
 *  <h3>Parameters:</h3>
 *  <table border='1' cellspacing='0'>
 *  <tr><th>Parameter</th><th>Description</th></tr>
 *  <tr><td>client</td>   <td>The ID of the client that owns the webhook</td></tr>
 *  <tr><td>url</td>      <td>The URL that the events are posted to</td></tr>
 *  </table>
 */
@Requires(database = true, parameters = { "client", "url" })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateWebhook implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // The client parameter is listed as required in @Requires, which the assert takes as given.
    String clientId = req.getParameter(StandardParameters.client);
    Database db = req.getDatabase();
    assert clientId != null;
    Client client = OAuthQuery.getClient(db, clientId);
    // An unknown client ends the request with a not-found error before any other parameter is
    // read.
    if (client == null) {
      res.setError(GeneratorStatus.NOT_FOUND, WebhookErrorID.INVALID_CLIENT, "Unable to find client");
      return;
    }
    WebhookDetails details = WebhookDetails.loadDetails(req, res, null);
    // A null result stops processing before anything is inserted.
    if (details == null) return;
    Webhook webhook = new Webhook();
    webhook.setClient(client);
    details.populate(webhook);
    // Set after populate, so whatever the details carried, a new webhook is always stored as
    // pending.
    webhook.setStatus(Webhook.Status.PENDING);
    // One Date for both fields, so a new webhook's created and modified times are equal.
    Date now = new Date();
    webhook.setDateCreated(now);
    webhook.setDateModified(now);
    webhook.insert(db);
    // Written after insert, so the printed webhook is the one just stored.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("webhook-creation");
    out.writeWebhook(webhook);
    out.endObject();
    out.flush();
  }

}
