// Stand-in for the platform's service context: the name of the user that services act for.
package com.torneno.services;

public class ServiceContext {
  private final String name;

  public ServiceContext(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
