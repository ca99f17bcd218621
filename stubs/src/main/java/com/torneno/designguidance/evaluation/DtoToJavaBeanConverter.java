// Stand-in for the platform's hook that turns an object type's DTO value into the bean its design
// guidance calculators take.
package com.torneno.designguidance.evaluation;

import com.torneno.core.expr.portable.Value;

public interface DtoToJavaBeanConverter<T> {
  T getBeanFromDto(Value dto);
}
