/*
 * Marks a generator class with what it needs; the servlet rejects a request whose listed
 * parameters are absent or empty before processing.
 */
package com.obvavik.base.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * What a generator needs: the parameters that must be present and not empty, and the database.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  String[] parameters() default {};

  boolean database() default false;

}
