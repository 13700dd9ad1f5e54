package com.obvavik.webhook.web;

import com.obvavik.base.generator.ErrorID;

/**
 * List of all error IDs used by the Webhook API.
 */
public enum WebhookErrorID implements ErrorID {

  /** 5889 - client is invalid. */
  INVALID_CLIENT(5889,  "Invalid client."),
  /** 5890 - webhook name already in use. */
  NAME_IN_USE(5890,     "The name is already in use."),
  /** 5891 - webhook URL is invalid. */
  INVALID_URL(5891,     "Invalid URL."),
  /** 5892 - object is invalid. */
  INVALID_OBJECT(5892,  "Invalid object parameter, only \"minimal\" and \"basic\" are supported."),
  /** 5893 - format is invalid. */
  INVALID_FORMAT(5893,  "Invalid format parameter, only \"xml\" and \"json\" are supported."),
  /** 5894 - project is invalid. */
  INVALID_PROJECT(5894, "Invalid project."),
  /** 5895 - group is invalid. */
  INVALID_GROUP(5895,   "Invalid group."),
  /** 5896 - event is invalid. */
  INVALID_EVENT(5896,   "Invalid event."),
  /** 5897 - status is invalid. */
  INVALID_STATUS(5897,   "Invalid status."),
  /**
   * 5898 to 5900 report a failed ping request: a bad HTTP code, a bad or missing PING header, or
   * any other error.
   */
  PING_ERROR_HTTP_CODE(5898,   "Error HTTP code."),
  PING_ERROR_HEADER(5899,   "Invalid or missing PING header."),
  PING_ERROR_OTHER(5900,   "Other error from ping request."),
  /**
   * 5901 and 5902 report that the webhook or webhook job is not found.
   */
  WEBHOOK_NOT_FOUND(5901,   "Webhook not found."),
  JOB_NOT_FOUND(5902,   "Webhook job not found."),
  ;


  private final int id;
  private final String message;

  /**
   * A negative id throws while the enum class initialises, so every constant is checked when the
   * class loads.
   */
  WebhookErrorID(int id, String message) {
    if (id < 0)
      throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return id;
  }

  @Override
  public String message() {
    return message;
  }
}
