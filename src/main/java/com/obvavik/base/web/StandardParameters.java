/*
 * Names the request parameters; each constant's name is the exact, lower-case parameter name.
 */
package com.obvavik.base.web;

/**
 * The request parameters, each named as its constant.
 */
public enum StandardParameters {
  webhook, client, id, failed, newclient, name, url, server, projects, groups, events, object, format,
  insecuressl, status
}
