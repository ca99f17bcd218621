// Stand-in for the search server's typed value helpers: text and text-list values for filters.
package com.appian.dl.cdt;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Collection;

public final class TypedValues {
  private TypedValues() {
  }

  public static TypedValue tvString(String value) {
    return new TypedValue(AppianTypeLong.STRING, value);
  }

  public static TypedValue tvStringList(Collection<String> values) {
    return new TypedValue(AppianTypeLong.LIST_OF_STRING, values.toArray(new String[0]));
  }
}
