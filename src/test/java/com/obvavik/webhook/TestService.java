/*
 * Shared fixture for the service tests. Its static initializer points the server at an in-memory
 * H2 database and a free port, starts it once per JVM and seeds the clients and groups. Helpers
 * call routes over HTTP with BASIC credentials, pull numbers out of JSON answers and create active
 * webhooks. Target is a loopback HTTP server that records the posts it receives.
 */
package com.obvavik.webhook;

import com.obvavik.db.Database;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The service, started once for all tests on an in-memory database with the clients crm and other,
 * the group sales and the project launch; and targets for the posts.
 */
final class TestService {

  record Answer(int code, String type, String body) {
  }

  private static final HttpClient HTTP = HttpClient.newHttpClient();
  private static final int PORT;

  static {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so startup,
    // seeding and the service all share the same data.
    System.setProperty("db.url", "jdbc:h2:mem:webhooks;DB_CLOSE_DELAY=-1");
    // Port 0 takes a free port; the real one is read back from the first connector.
    System.setProperty("port", "0");
    try {
      Server server = WebhookServer.start();
      PORT = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
      try (Database db = Database.open(); Statement st = db.getConnection().createStatement()) {
        st.execute("INSERT INTO oauth_clients (client_id, name) VALUES ('crm', 'CRM'), ('other', 'Other')");
        // The project flag marks launch as a project and sales as a plain group, for the groups
        // and projects filters.
        st.execute("INSERT INTO user_groups (name, project) VALUES ('sales', FALSE), ('launch', TRUE)");
        db.getConnection().commit();
      }
    } catch (Exception ex) {
      // A startup failure fails class initialization, so every test that uses this class fails.
      throw new ExceptionInInitializerError(ex);
    }
  }

  private TestService() {
  }

  /**
   * Calls a route as the user (null: nobody) with the parameters name=value.
   */
  static Answer call(String user, String route, String... parameters) throws Exception {
    StringBuilder query = new StringBuilder();
    for (String parameter : parameters) {
      int eq = parameter.indexOf('=');
      query.append(query.length() == 0 ? "?" : "&").append(parameter, 0, eq + 1)
          .append(URLEncoder.encode(parameter.substring(eq + 1), StandardCharsets.UTF_8));
    }
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/" + route + query));
    if (user != null) {
      // The password is the user name.
      String credentials = user + ":" + user;
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    // A missing Content-Type becomes the empty string.
    return new Answer(response.statusCode(), response.headers().firstValue("Content-Type").orElse(""), response.body());
  }

  static Answer manage(String route, String... parameters) throws Exception {
    return call("manager", route, parameters);
  }

  /**
   * The first number after "name": in a JSON answer.
   */
  static long number(Answer answer, String name) {
    // Only digits after the quoted name match, and the first match wins, e.g. a job's own "id"
    // before the ids of its events.
    Matcher m = Pattern.compile("\"" + name + "\":(\\d+)").matcher(answer.body());
    if (!m.find()) throw new AssertionError("No " + name + " in " + answer.body());
    return Long.parseLong(m.group(1));
  }

  /**
   * Creates a webhook for crm with the parameters, activated.
   */
  static long createActive(String... parameters) throws Exception {
    long id = number(manage("create-webhook.json", parameters), "id");
    // Activation needs a second call because create always stores pending; the update's answer
    // isn't checked.
    manage("update-webhook.json", "client=crm", "webhook=" + id, "status=active");
    return id;
  }

  /**
   * A target on loopback that answers with status and, when echo is set, the ping header; each
   * request is recorded as its content type, a space and its body.
   */
  static final class Target implements AutoCloseable {
    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    volatile int status = 200;
    volatile boolean echo = true;
    private final HttpServer server;

    Target() throws Exception {
      this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      this.server.createContext("/", exchange -> {
        // Records e.g. "application/json {"events":[...]}", the form the delivery tests match
        // against.
        this.requests.add(exchange.getRequestHeaders().getFirst("Content-Type") + " "
            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String ping = exchange.getRequestHeaders().getFirst("X-Webhook-Ping");
        // Echoes only when the request carried the header, so event posts get none back.
        if (this.echo && ping != null) exchange.getResponseHeaders().set("X-Webhook-Ping", ping);
        // -1 sends no response body.
        exchange.sendResponseHeaders(this.status, -1);
        exchange.close();
      });
      this.server.start();
    }

    String url() {
      // The context at "/" receives every path, so "/hook" needs no handler of its own.
      return "http://localhost:" + this.server.getAddress().getPort() + "/hook";
    }

    @Override
    public void close() {
      this.server.stop(0);
    }
  }
}
