// Stand-in for the platform's typed value: a value with the id of its type; equal when both are equal
// (arrays by content).
package com.torneno.suiteapi.type;

import java.util.Arrays;
import java.util.Objects;

public class TypedValue {
  private final Long instanceType;
  private final Object value;

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TypedValue)) {
      return false;
    }
    TypedValue that = (TypedValue) o;
    return Objects.equals(instanceType, that.instanceType) && Objects.deepEquals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(new Object[] {instanceType, value});
  }
}
