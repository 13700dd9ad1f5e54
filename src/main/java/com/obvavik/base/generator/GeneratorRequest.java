/*
 * Wraps the servlet request together with the database and transaction the servlet opened for it.
 * Parameters are read by their constant names, and text is turned into a number or a boolean with
 * a fallback.
 */
package com.obvavik.base.generator;

import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * A request to a generator: its parameters, and the database with the transaction begun for it.
 */
public final class GeneratorRequest {

  private final HttpServletRequest request;
  private final Database database;
  private final Transaction transaction;

  public GeneratorRequest(HttpServletRequest request, Database database, Transaction transaction) {
    this.request = request;
    this.database = database;
    this.transaction = transaction;
  }

  public @Nullable String getParameter(StandardParameters parameter) {
    return this.request.getParameter(parameter.name());
  }

  /**
   * The default when the parameter is absent or not a number.
   */
  public long getParameter(StandardParameters parameter, long def) {
    try {
      String value = getParameter(parameter);
      // For example "12" gives 12; null skips parsing and gives def; "abc" throws and the catch
      // gives def.
      return value != null ? Long.parseLong(value) : def;
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  /**
   * The default when the parameter is neither "true" nor "false".
   */
  public boolean getParameter(StandardParameters parameter, boolean def) {
    String value = getParameter(parameter);
    // "true" gives true and "false" gives false whatever def is; null or "yes" falls through to
    // def.
    return "true".equals(value) || (!"false".equals(value) && def);
  }

  public Database getDatabase() {
    return this.database;
  }

  public Transaction getTransaction() {
    return this.transaction;
  }

  public HttpServletRequest getHttpServletRequest() {
    return this.request;
  }
}
