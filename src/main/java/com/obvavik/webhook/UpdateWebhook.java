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
import com.obvavik.webhook.manager.WebhookManager;
import com.obvavik.webhook.web.WebhookDetails;
import com.obvavik.webhook.web.WebhookErrorID;

import java.io.IOException;
import java.util.Date;

/**
 * Allows a client to update an existing Webhook.
 *
 *  <h3>Parameters:</h3>
 *  <table border='1' cellspacing='0'>
 *  <tr><th>Parameter</th>  <th>Description</th></tr>
 *  <tr><td>webhook</td>    <td>The ID of the webhook to modify</td></tr>
 *  <tr><td>client</td>     <td>The ID of the client making the request</td></tr>
 *  </table>
 *
 */
@Requires(database = true, parameters = { "webhook", "client" })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class UpdateWebhook implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  @SuppressWarnings("null")
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // A missing webhook parameter becomes -1 and goes straight to the lookup.
    long webhookId = req.getParameter(StandardParameters.webhook, -1L);
    Database db = req.getDatabase();
    Webhook webhook = WebhookQuery.getWebhook(db, webhookId);
    if (webhook != null) {
      if (!WebhookDetails.checkClient(req, res, webhook)) return;
      // Details are read only after the client is confirmed as the owner.
      WebhookDetails details = WebhookDetails.loadDetails(req, res, webhook);
      // Null means the details could not be loaded. The webhook is left unmodified and nothing
      // more is written.
      if (details == null) return;
      // Update webhook
      details.populate(webhook);
      // The modified date is stamped on every update that gets this far, even when no field
      // actually changed.
      webhook.setDateModified(new Date());
      // In case the webhook was updated and the status has been set to active or even if the status has not changed
      // This way we are sure that the webhook manager has an up to date listener for the events
      if (details.eventsUpdated() || details.groupsUpdated() || details.statusUpdated())
        if (Webhook.Status.ACTIVE.equals(webhook.getStatus()) || Webhook.Status.ERROR.equals(webhook.getStatus()) || Webhook.Status.WARNING.equals(webhook.getStatus())) {
          // Reached only when events, groups, projects or status changed and the status after populate is ACTIVE,
          // ERROR or WARNING. The outer if has no braces, and the inner if is its whole body. Any
          // other status adds no filters here and removes none.
          WebhookManager.getInstance().addEventFilters(webhook);
        }
      // Print out the updated webhook for confirmation
      UniversalPrinter out = res.getUniversalWriter();
      // The updated webhook is wrapped in webhook-modification so the client can confirm the
      // stored values.
      out.startObject("webhook-modification");
      out.writeWebhook(webhook);
      out.endObject();
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, WebhookErrorID.WEBHOOK_NOT_FOUND, "Unable to find webhook");
    }
  }

}
