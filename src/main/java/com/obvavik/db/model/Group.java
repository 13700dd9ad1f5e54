/*
 * Holds a group's name and project flag as read from the database; both are fixed once built.
 */
package com.obvavik.db.model;

/**
 * A group of the platform, which may be a project.
 */
public final class Group {

  private final String name;
  private final boolean project;

  public Group(String name, boolean project) {
    this.name = name;
    this.project = project;
  }

  public String getName() {
    return this.name;
  }

  public boolean isProject() {
    return this.project;
  }
}
