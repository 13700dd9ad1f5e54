/*
 * Allows a request only when the servlet container reports the signed-in user in the role
 * webhook-manager, asked afresh on each call.
 */
package com.obvavik.base.permission;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Allows the users who hold the role webhook-manager.
 */
public final class ManageWebhookCheck implements PermissionCheck {

  public static final String ROLE = "webhook-manager";

  private final HttpServletRequest request;

  public ManageWebhookCheck(HttpServletRequest request) {
    this.request = request;
  }

  @Override
  public boolean isAllowed() {
    return this.request.isUserInRole(ROLE);
  }
}
