// Stand-in for the platform's base that turns an entity design object's properties into the dictionary
// of an object query result. The stand-in answers no object queries, so it keeps none of its arguments.
package com.torneno.object.transform;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.SettingsProvider;

public class EntityPropertiesToDictionaryTransformer {
  public EntityPropertiesToDictionaryTransformer(Type<?> type, String iconPath, DesignObjectEditLinkBuilder editLinkBuilder,
      String typeName, EntityRoleHelper roleHelper, SettingsProvider settingsProvider) {
  }
}
