// Stand-in for the platform's result of deleting a design object: the object's id, how the deletion
// ended and, unless it succeeded, the message.
package com.torneno.object.action.delete;

public final class DeleteResult {
  public enum Status {
    SUCCESS,
    OBJECT_NOT_FOUND,
    INSUFFICIENT_PRIVILEGES,
    UNEXPECTED_EXCEPTION
  }

  private final Long id;
  private final Status status;
  private final String message;

  private DeleteResult(Long id, Status status, String message) {
    this.id = id;
    this.status = status;
    this.message = message;
  }

  public static DeleteResult success(Long id) {
    return new DeleteResult(id, Status.SUCCESS, null);
  }

  public static DeleteResult objectNotFound(Long id, String message) {
    return new DeleteResult(id, Status.OBJECT_NOT_FOUND, message);
  }

  public static DeleteResult insufficientPrivileges(Long id, String message) {
    return new DeleteResult(id, Status.INSUFFICIENT_PRIVILEGES, message);
  }

  public static DeleteResult unexpectedException(Long id, String message) {
    return new DeleteResult(id, Status.UNEXPECTED_EXCEPTION, message);
  }

  public Long getId() {
    return id;
  }

  public Status getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }
}
