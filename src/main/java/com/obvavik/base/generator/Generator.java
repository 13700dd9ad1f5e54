/*
 * Declares the call the servlet makes once checks pass and the transaction has begun.
 */
package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * Handles the requests of one route.
 */
public interface Generator {

  void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException;

}
