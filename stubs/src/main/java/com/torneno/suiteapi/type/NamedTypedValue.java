// Stand-in for the platform's field definition: a field name with its type id.
package com.torneno.suiteapi.type;

public class NamedTypedValue {
  private final String name;
  private final long instanceType;

  public NamedTypedValue(String name, long instanceType) {
    this.name = name;
    this.instanceType = instanceType;
  }

  public String getName() {
    return name;
  }

  public long getInstanceType() {
    return instanceType;
  }
}
