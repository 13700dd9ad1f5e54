/*
 * Writes a generator's answer through one printer, built on first use in the request's output
 * type. It also records whether an error was written, so the servlet can abort the transaction
 * instead of committing.
 */
package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.jspecify.annotations.Nullable;

/**
 * The answer of a generator, written in the output type of the request.
 */
public final class GeneratorResponse {

  private final HttpServletResponse response;
  private final OutputType type;
  private @Nullable UniversalPrinter printer = null;
  private boolean error = false;

  public GeneratorResponse(HttpServletResponse response, OutputType type) {
    this.response = response;
    this.type = type;
  }

  public UniversalPrinter getUniversalWriter() throws IOException {
    // The content type, with its charset, is set before the writer is taken, since the servlet
    // writer takes its charset from it; later calls reuse the same printer.
    if (this.printer == null) {
      this.response.setContentType(this.type.contentType());
      this.printer = new UniversalPrinter(this.response.getWriter(), this.type);
    }
    return this.printer;
  }

  public void setError(GeneratorStatus status, ErrorID id) {
    setError(status, id, id.message());
  }

  /**
   * Sets the HTTP status and writes an error object with the error's number and the message.
   */
  public void setError(GeneratorStatus status, ErrorID id, String message) {
    this.error = true;
    this.response.setStatus(status.code());
    try {
      UniversalPrinter out = getUniversalWriter();
      // In JSON the outermost name is dropped, giving {"id":1004,"message":"..."}; in XML it gives
      // an error element with id and message attributes.
      out.startObject("error");
      out.field("id", id.id());
      out.field("message", message);
      out.endObject();
      out.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  public boolean hasError() {
    return this.error;
  }
}
