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

/**
 * Allows a client to delete a webhook.
 *
 *  <h3>Parameters:</h3>
 *  <table border='1' cellspacing='0'>
 *  <tr><th>Parameter</th><th>Description</th></tr>
 *  <tr><td>webhook</td>  <td>The ID of the webhook to delete</td></tr>
 *  <tr><td>client</td>   <td>The ID of the client making the request</td></tr>
 *  </table>
 */
@Requires(parameters = { "webhook", "client" })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class DeleteWebhook implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // A missing webhook parameter becomes -1 and is passed to the lookup as is, so a null result
    // goes to the NOT_FOUND branch.
    long webhookId = req.getParameter(StandardParameters.webhook, -1L);
    Database db = req.getDatabase();
    Webhook webhook = WebhookQuery.getWebhook(db, webhookId);
    if (webhook != null) {
      // If the client check fails, nothing is deleted and the method ends without writing output.
      if (!WebhookDetails.checkClient(req, res, webhook)) return;
      webhook.delete(db);
      // Commit before reloading, so the reload reads from the database with this webhook already
      // gone.
      req.getTransaction().commit();
      // Force a reload of the event filters, in case this webhook had it's own
      WebhookManager.getInstance().reloadEventFilters(db);
      UniversalPrinter out = res.getUniversalWriter();
      // An empty object is the whole success response; no webhook data is echoed.
      out.startObject("webhook-delete");
      out.endObject();
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, WebhookErrorID.WEBHOOK_NOT_FOUND, "Unable to find webhook");
    }
  }

}
