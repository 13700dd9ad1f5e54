/*
 * Holds static rules on groups; whether a group is a project comes from its stored flag.
 */
package com.obvavik.base.rule;

import com.obvavik.db.model.Group;

/**
 * Rules on groups.
 */
public final class GroupRule {

  private GroupRule() {
  }

  /**
   * A group is a project when its record says so.
   */
  public static boolean isProject(Group group) {
    return group.isProject();
  }
}
