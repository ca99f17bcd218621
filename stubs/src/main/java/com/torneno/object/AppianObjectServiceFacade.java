// Stand-in for the platform's object service facade: the last modifier and modification time of
// each design object, as recorded, read as dictionaries keyed by the objects' uuids.
package com.torneno.object;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.TypedUuid;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppianObjectServiceFacade {
  private static final Map<TypedUuid, Object[]> MODIFICATIONS = new ConcurrentHashMap<>();

  public AppianObjectServiceFacade(AppianScriptContext context) {
  }

  /** Records who last modified the object, and when (epoch milliseconds). */
  public static void recordModification(TypedUuid object, String modifier, long modifiedAt) {
    MODIFICATIONS.put(object, new Object[] {modifier, modifiedAt});
  }

  /** The requested properties of each recorded object among the given ones. */
  public ImmutableMap<String, Dictionary> getAll(List<TypedUuid> objects, ObjectPropertyName[] properties) {
    ImmutableMap.Builder<String, Dictionary> result = ImmutableMap.builder();
    for (TypedUuid object : objects) {
      Object[] modification = MODIFICATIONS.get(object);
      if (modification == null) {
        continue;
      }
      String[] keys = new String[properties.length];
      Value[] values = new Value[properties.length];
      for (int i = 0; i < properties.length; i++) {
        keys[i] = properties[i].getParameterName();
        values[i] = value(object, properties[i], modification);
      }
      result.put(object.getUuid(), new Dictionary(keys, values));
    }
    return result.buildKeepingLast();
  }

  private static Value value(TypedUuid object, ObjectPropertyName property, Object[] modification) {
    switch (property) {
      case MODIFIER:
        return Type.STRING.valueOf((String) modification[0]);
      case MODIFIED_AT:
        return Type.DOUBLE.valueOf(((Long) modification[1]).doubleValue());
      case UUID:
        return Type.STRING.valueOf(object.getUuid());
      default:
        throw new IllegalArgumentException("Not recorded: " + property);
    }
  }
}
