// Stand-in for the search server's field filters: eq (equal value), in (value among a list) and
// containsAny (a stored list shares an element with the given list).
package com.appian.dl.query.cdt;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class CdtFilter implements CdtCriteria {
  private enum Operator { EQ, IN, CONTAINS_ANY }

  private final Operator operator;
  private final String field;
  private final TypedValue value;

  private CdtFilter(Operator operator, String field, TypedValue value) {
    this.operator = operator;
    this.field = field;
    this.value = value;
  }

  public static CdtFilter eq(String field, TypedValue value) {
    return new CdtFilter(Operator.EQ, field, value);
  }

  public static CdtFilter in(String field, TypedValue values) {
    return new CdtFilter(Operator.IN, field, values);
  }

  public static CdtFilter containsAny(String field, TypedValue values) {
    return new CdtFilter(Operator.CONTAINS_ANY, field, values);
  }

  @Override
  public boolean matches(Datatype type, Object[] row) {
    List<NamedTypedValue> fields = type.getFields();
    int index = 0;
    while (index < fields.size() && !fields.get(index).getName().equals(field)) {
      index++;
    }
    if (index == fields.size()) {
      throw new IllegalArgumentException("No field " + field + " in " + type.getQName());
    }
    Object stored = row[index];
    switch (operator) {
      case EQ:
        return Objects.equals(stored, value.getValue());
      case IN:
        return Arrays.asList((Object[]) value.getValue()).contains(stored);
      default:
        List<Object> wanted = Arrays.asList((Object[]) value.getValue());
        return stored instanceof Object[] && Arrays.stream((Object[]) stored).anyMatch(wanted::contains);
    }
  }
}
