/*
 * Writes one nested document as XML through StAX or as JSON through Jackson, chosen at
 * construction, so exactly one of the two writers is non-null. A stack of levels records what is
 * open, so JSON can choose between a named field and a bare value and XML can skip hidden
 * collections. Callers open and close objects and collections in matching pairs, then flush.
 */
package com.obvavik.base.serial;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.job.Job;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jspecify.annotations.Nullable;

/**
 * Prints in XML or JSON. In XML an object is an element, a field an attribute and a collection an
 * element. In JSON the outermost object's name is not written, an object is a named field inside an
 * object and a bare object inside a collection, and a collection is a named array.
 */
public final class UniversalPrinter implements OutputPrinter {

  /**
   * OBJECT and COLLECTION mark what was written; HIDDEN marks a JSON_ONLY collection in XML, which
   * wrote nothing and so must close nothing.
   */
  private enum Level { OBJECT, COLLECTION, HIDDEN }

  private final @Nullable XMLStreamWriter xml;
  private final @Nullable JsonGenerator json;
  private final Deque<Level> levels = new ArrayDeque<>();

  public UniversalPrinter(Writer writer, OutputType type) throws IOException {
    try {
      this.xml = type == OutputType.XML ? XMLOutputFactory.newInstance().createXMLStreamWriter(writer) : null;
      this.json = type == OutputType.JSON ? new JsonFactory().createGenerator(writer) : null;
    } catch (XMLStreamException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public void startObject(String name) throws IOException {
    try {
      if (this.xml != null) {
        this.xml.writeStartElement(name);
      } else if (this.levels.peek() == Level.OBJECT) {
        this.json.writeObjectFieldStart(name);
      } else {
        this.json.writeStartObject();
      }
    } catch (XMLStreamException ex) {
      throw new IOException(ex);
    }
    this.levels.push(Level.OBJECT);
  }

  @Override
  public void field(String name, @Nullable Object value) throws IOException {
    // A null value writes nothing, so optional fields like next-retry are left out of the output.
    if (value == null) return;
    // Enums become their lower-case name, Status.ACTIVE giving active; dates become ISO-8601
    // instant text from Instant.toString; anything else uses toString.
    String text = value instanceof Enum<?> e ? e.name().toLowerCase()
        : value instanceof Date d ? d.toInstant().toString() : value.toString();
    try {
      if (this.xml != null) {
        this.xml.writeAttribute(name, text);
      } else if (value instanceof Number n) {
        // JSON keeps numbers and booleans as such; a number is written as its long value, so 1.5
        // becomes 1.
        this.json.writeNumberField(name, n.longValue());
      } else if (value instanceof Boolean b) {
        this.json.writeBooleanField(name, b);
      } else {
        this.json.writeStringField(name, text);
      }
    } catch (XMLStreamException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public void endObject() throws IOException {
    // The level is popped before writing, so closing with nothing open throws from the empty deque
    // instead of writing an unmatched end.
    this.levels.pop();
    try {
      if (this.xml != null) this.xml.writeEndElement();
      else this.json.writeEndObject();
    } catch (XMLStreamException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public void startCollection(String name, CollectionOption... options) throws IOException {
    // Only XML can hide a collection; in JSON the option is ignored and a normal array is written.
    boolean hidden = this.xml != null && Arrays.asList(options).contains(CollectionOption.JSON_ONLY);
    try {
      if (hidden) {
        // Nothing is written in XML
      } else if (this.xml != null) {
        this.xml.writeStartElement(name);
      } else if (this.levels.peek() == Level.OBJECT) {
        this.json.writeArrayFieldStart(name);
      } else {
        this.json.writeStartArray();
      }
    } catch (XMLStreamException ex) {
      throw new IOException(ex);
    }
    this.levels.push(hidden ? Level.HIDDEN : Level.COLLECTION);
  }

  @Override
  public void endCollection() throws IOException {
    Level level = this.levels.pop();
    try {
      // A hidden XML collection closes nothing, so its objects sit directly in the enclosing
      // element.
      if (this.xml != null && level == Level.COLLECTION) this.xml.writeEndElement();
      else if (this.json != null) this.json.writeEndArray();
    } catch (XMLStreamException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public void flush() throws IOException {
    try {
      if (this.xml != null) this.xml.flush();
      else this.json.flush();
    } catch (XMLStreamException ex) {
      throw new IOException(ex);
    }
  }

  public void writeWebhook(Webhook webhook) throws IOException {
    startObject("webhook");
    field("id", webhook.getId());
    field("name", webhook.getName());
    field("url", webhook.getURL());
    // The client appears as its client ID text, not its numeric id.
    field("client", webhook.getClient().getClientId());
    field("events", webhook.getEvents());
    field("groups", webhook.getGroups());
    field("projects", webhook.getProjects());
    field("object", webhook.getObject());
    field("format", webhook.getFormat());
    field("server", webhook.isServer());
    field("insecuressl", webhook.isInsecureSSL());
    field("status", webhook.getStatus());
    field("created", webhook.getDateCreated());
    field("modified", webhook.getDateModified());
    endObject();
  }

  public void write(Job job) throws IOException {
    // The fields come before the events collection because XML attributes can only follow a start
    // element, never a child.
    startObject("job");
    field("id", job.getID());
    field("webhook", job.getWebhookID());
    field("retry-count", job.getRetryCount());
    // A retry time of zero or less means there is none, so the field is left out.
    field("next-retry", job.getRetryDateTime() > 0 ? new Date(job.getRetryDateTime()) : null);
    startCollection("events");
    for (String event : job.getEvents()) {
      startObject("event");
      field("id", event);
      endObject();
    }
    endCollection();
    endObject();
  }
}
