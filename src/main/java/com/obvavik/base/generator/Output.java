/*
 * Marks a generator class with the output types it answers in; the servlet reads it at runtime to
 * match the request's extension.
 */
package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The output types that a generator can answer in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Output {

  OutputType[] types();

}
