// Stand-in for the platform's new API token: the secret token and the uuid its metadata is stored under.
package com.torneno.apikey.config;

public class TokenCreateResult {
  private final String token;
  private final String uuid;

  public TokenCreateResult(String token, String uuid) {
    this.token = token;
    this.uuid = uuid;
  }

  public String getToken() {
    return token;
  }

  public String getUuid() {
    return uuid;
  }
}
