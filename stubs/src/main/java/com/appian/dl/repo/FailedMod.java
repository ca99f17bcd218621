// Stand-in for the search server's failed modification: why a value was not written.
package com.appian.dl.repo;

public class FailedMod {
  private final ModError error;

  public FailedMod(ModError error) {
    this.error = error;
  }

  public ModError getError() {
    return error;
  }

  /** An error code (as an HTTP status, e.g. "409" for a version conflict) with its message. */
  public static class ModError {
    private final String errorCode;
    private final String message;

    public ModError(String errorCode, String message) {
      this.errorCode = errorCode;
      this.message = message;
    }

    public String getErrorCode() {
      return errorCode;
    }

    public String getMessage() {
      return message;
    }
  }
}
