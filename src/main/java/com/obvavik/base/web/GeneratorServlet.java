/*
 * Routes each request by its path to a generator and picks the output type from the extension. It
 * then runs the generator's permission check and required-parameter check before opening a
 * transaction around processing. A response that recorded an error aborts the transaction;
 * otherwise it commits. Database failures are logged and, if no error was yet written, answered
 * with a 500 error object.
 */
package com.obvavik.base.web;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves each generator at /route.xml and /route.json (no extension: XML).
 */
public final class GeneratorServlet extends HttpServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorServlet.class);

  private final Map<String, Generator> routes;

  public GeneratorServlet(Map<String, Generator> routes) {
    this.routes = routes;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = request.getPathInfo() != null ? request.getPathInfo().substring(1) : "";
    int dot = path.lastIndexOf('.');
    Generator generator = this.routes.get(dot < 0 ? path : path.substring(0, dot));
    if (generator == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    // With no extension the type is XML, which must still be listed in the generator's Output; the
    // match ignores case, so .JSON works.
    String extension = dot < 0 ? "xml" : path.substring(dot + 1);
    OutputType type = Arrays.stream(generator.getClass().getAnnotation(Output.class).types())
        .filter(t -> t.name().equalsIgnoreCase(extension)).findFirst().orElse(null);
    if (type == null) {
      // The requested type is unusable, so this error is always written in XML.
      new GeneratorResponse(response, OutputType.XML).setError(GeneratorStatus.BAD_REQUEST,
          FrameworkErrorID.UNSUPPORTED_OUTPUT, "Unsupported output type: " + extension);
      return;
    }
    GeneratorResponse res = new GeneratorResponse(response, type);
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      GeneratorRequest req = new GeneratorRequest(request, db, tr);
      // Permission and parameters are checked before begin, so a refused request leaves the
      // transaction untouched and only the database is closed.
      if (generator instanceof SingleCheck check && !check.getPermissionCheck(req).isAllowed()) {
        res.setError(GeneratorStatus.FORBIDDEN, FrameworkErrorID.ACCESS_DENIED);
        return;
      }
      Requires requires = generator.getClass().getAnnotation(Requires.class);
      for (String parameter : requires != null ? requires.parameters() : new String[0]) {
        String value = request.getParameter(parameter);
        if (value == null || value.isEmpty()) {
          res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.MISSING_PARAMETER, "Missing parameter: " + parameter);
          return;
        }
      }
      try {
        tr.begin();
        generator.process(req, res);
        // A generator reports failure through setError rather than an exception, so hasError
        // decides between abort and commit.
        if (res.hasError()) tr.abort();
        else tr.commit();
      } catch (DatabaseException ex) {
        // Aborting before rethrowing keeps anything the generator wrote from being committed; the
        // outer catch then answers the client.
        tr.abort();
        throw ex;
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Database error on {}", path, ex);
      // This catch also sees failures to open or close the database; the check avoids writing a
      // second error object after one was already written.
      if (!res.hasError()) res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
    }
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    doGet(request, response);
  }
}
