/*
 * Answers one yes-or-no question the servlet asks before processing.
 */
package com.obvavik.base.permission;

/**
 * Tells whether the signed-in user may make a request.
 */
public interface PermissionCheck {

  boolean isAllowed();

}
