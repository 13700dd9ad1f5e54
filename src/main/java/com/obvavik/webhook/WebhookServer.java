/*
 * Boots the service. It runs the schema script and commits it, then hands the same database to the
 * webhook manager, which loads its filters and starts its threads. Every path goes to one
 * GeneratorServlet that picks a generator by route name, behind BASIC authentication. start
 * returns the running Jetty server so callers can read its port; main blocks until it stops.
 */
package com.obvavik.webhook;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.web.GeneratorServlet;
import com.obvavik.db.Database;
import com.obvavik.webhook.manager.WebhookManager;

import java.sql.Statement;
import java.util.Map;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the webhook service: the database, the webhook manager and the routes.
 * Settings (system properties): port, db.url, users.
 */
public final class WebhookServer {

  private WebhookServer() {
  }

  public static void main(String[] args) throws Exception {
    start().join();
  }

  public static Server start() throws Exception {
    // The database and statement close once startup work is done; the manager uses db here only to
    // load its filters.
    try (Database db = Database.open(); Statement st = db.getConnection().createStatement()) {
      // The schema comes from the classpath and runs on every start, before anything queries the
      // tables.
      st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
      db.getConnection().commit();
      WebhookManager.getInstance().start(db);
    }
    // Map.of rejects duplicate keys, so each route name may appear only once.
    Map<String, Generator> routes = Map.of(
        "create-webhook", new CreateWebhook(),
        "get-webhook", new GetWebhook(),
        "update-webhook", new UpdateWebhook(),
        "delete-webhook", new DeleteWebhook(),
        "list-webhooks-for-client", new ListWebhooksForClient(),
        "send-ping", new SendPing(),
        "get-job", new GetJob());
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new GeneratorServlet(routes)), "/*");
    // The platform's sign-in: BASIC authentication against the users file
    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    // The users file defaults to stubs/users.properties and can be changed with the users
    // property; the realm is named webhook.
    security.setLoginService(new HashLoginService("webhook", System.getProperty("users", "stubs/users.properties")));
    security.setAuthenticator(new BasicAuthenticator());
    context.setSecurityHandler(security);
    // Defaults to 8080; port 0 asks for any free port, which the caller reads from the connector.
    Server server = new Server(Integer.getInteger("port", 8080));
    server.setHandler(context);
    server.start();
    return server;
  }
}
