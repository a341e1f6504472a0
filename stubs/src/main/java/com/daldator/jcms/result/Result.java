// Stand-in for the host's Result (not in the repo): the outcome of an operation (success, or failure with a
// message).
package com.daldator.jcms.result;

public class Result {

  private final boolean success;
  private final String message;

  private Result(boolean success, String message) {
    this.success = success;
    this.message = message;
  }

  public static Result success() {
    return new Result(true, null);
  }

  public static Result fail(String message) {
    return new Result(false, message);
  }

  public boolean isSuccess() {
    return success;
  }

  public String getMessage() {
    return message;
  }
}
