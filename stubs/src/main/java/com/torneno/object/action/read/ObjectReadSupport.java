// Stand-in for the platform's read support of a design object type: the object with a uuid.
package com.torneno.object.action.read;

import com.torneno.object.exceptions.AppianObjectActionException;

public interface ObjectReadSupport<T> {
  T read(String uuid) throws AppianObjectActionException;
}
