// Stand-in for the platform's design object type: saves an object, and reads one from a typed value.
package com.torneno.object.type;

import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.suiteapi.type.TypedValue;

public interface ObjectType<T> {
  ObjectSaveResult save(T object) throws AppianObjectActionException;

  T objectFromTv(TypedValue typedValue);
}
