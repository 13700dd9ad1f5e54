/*
 * Lets a generator supply the check the servlet runs before processing a request.
 */
package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;

/**
 * A generator whose requests are allowed by one permission check.
 */
public interface SingleCheck {

  PermissionCheck getPermissionCheck(GeneratorRequest req);

}
