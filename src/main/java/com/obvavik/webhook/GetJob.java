/*
 * Looks up a job, or a failed job, by numeric ID in the singleton WebhookManager and writes it out
 * as XML or JSON, after a ManageWebhookCheck permission check. process reads both parameters,
 * getJob picks which manager lookup to use, and a missing job becomes a NOT_FOUND error instead of
 * output.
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
import com.obvavik.webhook.job.Job;
import com.obvavik.webhook.manager.WebhookManager;
import com.obvavik.webhook.web.WebhookErrorID;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 *  Retrieves details of a job.
 *
 *  <h3>Parameters:</h3>
 *  <table border='1' cellspacing='0'>
 *  <tr><th>Parameter</th><th>Description</th></tr>
 *  <tr><td>id</td>       <td>The ID of the job to retrieve</td></tr>
 *  <tr><td>failed</td>   <td>Whether to return information about a failed job</td></tr>
 *  </table>
 */
@Requires(parameters = { "id" })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetJob implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    long id = req.getParameter(StandardParameters.id, -1L);
    // When failed is absent it defaults to false, so the plain job lookup is used unless the
    // caller asks for failed jobs.
    boolean failed = req.getParameter(StandardParameters.failed, false);
    Job job = getJob(id, failed);
    if (job != null) {
      UniversalPrinter out = res.getUniversalWriter();
      out.write(job);
      out.flush();
    } else {
      // The message echoes the requested ID, so a missing id parameter reads "No job with ID: -1".
      res.setError(GeneratorStatus.NOT_FOUND, WebhookErrorID.JOB_NOT_FOUND, "No job with ID: "+id);
    }
  }

  private @Nullable Job getJob(long id, boolean failed) {
    // Either lookup may return null, which process reports as not found.
    return failed ? WebhookManager.getInstance().getFailedJob(id) : WebhookManager.getInstance().getJob(id);
  }

}
