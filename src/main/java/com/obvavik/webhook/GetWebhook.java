/*
 * Returns one webhook's details to the client that owns it. process loads the webhook by ID from
 * the request's database and lets WebhookDetails.checkClient vet the client against it. Only then
 * does it print the webhook with writeWebhook. A missing webhook becomes a NOT_FOUND error, and
 * access is guarded by a ManageWebhookCheck built from the servlet request.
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
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.web.WebhookDetails;
import com.obvavik.webhook.web.WebhookErrorID;

import java.io.IOException;

/**
 * Retrieves the details of a webhook.
 *
 *  <h3>Parameters:</h3>
 *  <table border='1' cellspacing='0'>
 *  <tr><th>Parameter</th><th>Description</th></tr>
 *  <tr><td>webhook</td>  <td>The ID of the webhook to retrieve</td></tr>
 *  <tr><td>client</td>   <td>The ID of the client making the request</td></tr>
 *  </table>
 */
@Requires(parameters = { "webhook", "client" })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetWebhook implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // A missing or unreadable value falls back to -1, which then goes to the lookup like any other
    // ID.
    long webhookId = req.getParameter(StandardParameters.webhook, -1L);
    Database db = req.getDatabase();
    Webhook webhook = WebhookQuery.getWebhook(db, webhookId);
    // Existence is checked before the client, so an unknown ID yields not found whatever client
    // was given.
    if (webhook != null) {
      // checkClient is handed res, so on a false result any error reply is left to it and nothing
      // is printed here.
      if (!WebhookDetails.checkClient(req, res, webhook)) return;
      UniversalPrinter out = res.getUniversalWriter();
      out.writeWebhook(webhook);
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, WebhookErrorID.WEBHOOK_NOT_FOUND, "Unable to find webhook");
    }
  }
}
