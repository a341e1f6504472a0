// Stand-in for the Restlet 1.1 API (org.restlet.data, served by no registry): a response status (HTTP code and
// description); statuses are equal by code.
package org.restlet.data;

public final class Status {

  public static final Status SUCCESS_OK = new Status(200, "OK");
  public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content");
  public static final Status CLIENT_ERROR_UNPROCESSABLE_ENTITY = new Status(422, "Unprocessable Entity");
  public static final Status SERVER_ERROR_SERVICE_UNAVAILABLE = new Status(503, "Service Unavailable");
  public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");
  public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized");
  public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");
  public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed");
  public static final Status CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE = new Status(415, "Unsupported Media Type");
  public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");
  public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status(501, "Not Implemented");

  private final int code;
  private final String description;

  public Status(int code, String description) {
    this.code = code;
    this.description = description;
  }

  /** The status with another description. */
  public Status(Status status, String description) {
    this(status.code, description == null ? status.description : description);
  }

  public int getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  public boolean isSuccess() {
    return code >= 200 && code < 300;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Status && ((Status) o).code == code;
  }

  @Override
  public int hashCode() {
    return code;
  }

  @Override
  public String toString() {
    return code + " " + description;
  }
}
