// Stand-in for the platform's service context: the name of the user that services act for, and the
// locale they speak to that user in (the server's default: users here choose none).
package com.torneno.services;

import java.util.Locale;

public class ServiceContext {
  private final String name;

  public ServiceContext(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Locale getLocale() {
    return Locale.getDefault();
  }
}
