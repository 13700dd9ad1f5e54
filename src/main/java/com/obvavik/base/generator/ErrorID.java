/*
 * Declares the number and default message that every reported error carries.
 */
package com.obvavik.base.generator;

/**
 * An error reported to the caller, with its number and default message.
 */
public interface ErrorID {

  int id();

  String message();

}
