/*
 * Sends one HTTP POST to a webhook's URL, with a body written in JSON or XML according to the
 * webhook's format. post writes a list of events. ping writes the webhook id and sends a random
 * token in a header that the target must echo. Both go through send, which stores the reason for
 * any failure in errorMessage, so each call overwrites the previous result.
 */
package com.obvavik.webhook.job;

import com.obvavik.base.serial.OutputPrinter.CollectionOption;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.event.Event;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.UUID;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts events and pings to the URL of a webhook, in its format.
 */
public final class JobPoster {

  private static final Logger LOGGER = LoggerFactory.getLogger(JobPoster.class);

  public static final String PING_HEADER = "X-Webhook-Ping";

  private static final int TIMEOUT_MS = 10_000;

  /**
   * post and ping supply only their body; send handles the connection, the headers and the
   * verdict.
   */
  private interface Body {
    void write(UniversalPrinter out) throws IOException;
  }

  /**
   * Reset at the start of every send; null afterwards means the last call succeeded.
   */
  private @Nullable String errorMessage = null;

  /**
   * Why the last post or ping failed, or null when it succeeded.
   */
  public @Nullable String getErrorMessage() {
    return this.errorMessage;
  }

  /**
   * True when the target answered 2xx.
   */
  public boolean post(Webhook webhook, Collection<Event> events) {
    return send(webhook, null, out -> {
      out.startObject("events");
      // As the XML payload in the delivery tests shows, the events collection appears as an array
      // only in JSON; in XML the event elements sit directly inside events.
      out.startCollection("events", CollectionOption.JSON_ONLY);
      for (Event event : events) {
        out.startObject("event");
        out.field("id", event.getId());
        // E.g. "document.moved": the object type, a dot and the lower-case action.
        out.field("type", event.getObjectType() + "." + event.getAction());
        out.field("object", event.getObjectId());
        // Group and date are added only for the basic payload; otherwise an event carries only its
        // id, type and object.
        if (webhook.getObject() == Webhook.Payload.BASIC) {
          out.field("group", event.getGroup());
          out.field("date", event.getDate());
        }
        out.endObject();
      }
      out.endCollection();
      out.endObject();
    });
  }

  /**
   * True when the target answered 2xx with the ping header and its value.
   */
  public boolean ping(Webhook webhook) {
    // A fresh UUID per ping, so an echoed header shows that this request was the one answered.
    String ping = UUID.randomUUID().toString();
    return send(webhook, ping, out -> {
      out.startObject("ping");
      out.field("webhook", webhook.getId());
      out.endObject();
    });
  }

  private boolean send(Webhook webhook, @Nullable String ping, Body body) {
    this.errorMessage = null;
    try {
      // A malformed URL makes URI.create throw IllegalArgumentException, which is caught below so
      // it ends as an error message, not an exception.
      HttpURLConnection connection = (HttpURLConnection) URI.create(webhook.getURL()).toURL().openConnection();
      if (webhook.isInsecureSSL() && connection instanceof HttpsURLConnection https) {
        https.setSSLSocketFactory(insecureContext().getSocketFactory());
        https.setHostnameVerifier((host, session) -> true);
      }
      // Any format other than JSON is posted as XML.
      OutputType type = webhook.getFormat() == Webhook.Format.JSON ? OutputType.JSON : OutputType.XML;
      // Both timeouts are 10 s, so a silent target fails the post instead of blocking the caller
      // indefinitely.
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", type.contentType());
      if (ping != null) connection.setRequestProperty(PING_HEADER, ping);
      // The body is written and the stream closed before getResponseCode, which waits for the
      // target's answer.
      try (Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
        UniversalPrinter out = new UniversalPrinter(writer, type);
        body.write(out);
        out.flush();
      }
      int code = connection.getResponseCode();
      // Integer division leaves 2 for 200–299, e.g. 204 passes while 302 or 500 fail.
      if (code / 100 != 2) {
        this.errorMessage = "The target answered HTTP " + code;
      } else if (ping != null && !ping.equals(connection.getHeaderField(PING_HEADER))) {
        this.errorMessage = "The target did not echo the ping header " + PING_HEADER;
      }
      connection.disconnect();
    } catch (IOException | IllegalArgumentException | GeneralSecurityException ex) {
      this.errorMessage = "Failed to post to " + webhook.getURL() + ": " + ex.getMessage();
    }
    // One warning per failure; the message stays available through getErrorMessage.
    if (this.errorMessage != null) {
      LOGGER.warn("Post to webhook {} failed: {}", webhook.getId(), this.errorMessage);
    }
    return this.errorMessage == null;
  }

  /**
   * Trusts any certificate, for webhooks with insecure SSL.
   */
  private static SSLContext insecureContext() throws GeneralSecurityException {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[] { new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    } }, null);
    return context;
  }
}
