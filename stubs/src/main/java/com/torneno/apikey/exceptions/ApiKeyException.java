// Stand-in for the platform's API key error: a token or key that cannot be stored, found or revoked.
package com.torneno.apikey.exceptions;

public class ApiKeyException extends Exception {
  public ApiKeyException(String message) {
    super(message);
  }
}
