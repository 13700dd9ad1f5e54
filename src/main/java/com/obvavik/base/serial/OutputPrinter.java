/*
 * Declares a nested writer: objects and collections are opened and closed in matching pairs, and
 * each field goes into the innermost open object.
 */
package com.obvavik.base.serial;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * Writes objects, their fields and collections of objects.
 */
public interface OutputPrinter {

  /**
   * JSON_ONLY: the collection is written in JSON only; in XML its objects stand in the enclosing one.
   */
  enum CollectionOption { JSON_ONLY }

  void startObject(String name) throws IOException;

  /**
   * A null value is not written.
   */
  void field(String name, @Nullable Object value) throws IOException;

  void endObject() throws IOException;

  void startCollection(String name, CollectionOption... options) throws IOException;

  void endCollection() throws IOException;

  void flush() throws IOException;

}
