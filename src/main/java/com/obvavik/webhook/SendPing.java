/*
 * Asks the webhook manager to send a ping to a webhook's target and reports the outcome. process
 * checks that the webhook exists, lets WebhookDetails.checkClient vet the client, then calls
 * sendPing with the webhook's ID. The JobPoster it gets back decides the reply: a "ping-sent"
 * object, a BAD_REQUEST error carrying the poster's message, or a SERVER_ERROR when no poster is
 * returned. Access is guarded by a ManageWebhookCheck.
 */
package com.obvavik.webhook;

import com.obvavik.base.generator.FrameworkErrorID;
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
import com.obvavik.webhook.job.JobPoster;
import com.obvavik.webhook.manager.WebhookManager;
import com.obvavik.webhook.web.WebhookDetails;
import com.obvavik.webhook.web.WebhookErrorID;

import java.io.IOException;

/**
 * Requests that the system send a ping to the target of the webhook
 *
 *  <h3>Parameters:</h3>
 *  <table border='1' cellspacing='0'>
 *  <tr><th>Parameter</th>  <th>Description</th></tr>
 *  <tr><td>webhook</td>    <td>The ID of the webhook to ping</td></tr>
 *  <tr><td>client</td>     <td>The client ID making the request</td></tr>
 *  </table>
 *
 */
@Requires(database = true, parameters = { "webhook", "client" })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class SendPing implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    long webhookId = req.getParameter(StandardParameters.webhook, -1L);
    Webhook webhook = WebhookQuery.getWebhook(db, webhookId);
    // Returning early here means the rest of the method only ever runs with a webhook that was
    // found.
    if (webhook == null) {
      res.setError(GeneratorStatus.NOT_FOUND, WebhookErrorID.WEBHOOK_NOT_FOUND, "Webhook was not found");
      return;
    }
    if (!WebhookDetails.checkClient(req, res, webhook)) return;
    // The ID comes from the loaded webhook rather than the raw parameter, so it matches the record
    // that passed the client check.
    JobPoster poster = WebhookManager.getInstance().sendPing(webhook.getId());
    if (poster != null) {
      // A non-null message means the ping failed, and null means it succeeded.
      String error = poster.getErrorMessage();
      if (error != null) {
        // The error ID is chosen by the message text: a message containing "ping header" maps to
        // PING_ERROR_HEADER, and any other message maps to PING_ERROR_HTTP_CODE. The message
        // itself is passed through unchanged.
        res.setError(GeneratorStatus.BAD_REQUEST, error.contains("ping header") ? WebhookErrorID.PING_ERROR_HEADER : WebhookErrorID.PING_ERROR_HTTP_CODE, error);
      } else {
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("ping-sent");
        out.endObject();
        out.flush();
      }
    } else {
      // A null poster is reported as a server-side database error, not as a bad request.
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR, "Failed to post ping request");
    }
  }

}
