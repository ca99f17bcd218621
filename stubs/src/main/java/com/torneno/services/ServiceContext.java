// Stand-in for the platform's service context: the name of the user that services act for, and the
// user's locale (this machine's default).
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

  /** The user's locale: here this machine's default locale. */
  public Locale getLocale() {
    return Locale.getDefault();
  }
}
