// Stand-in for the platform's base of entity-backed design object types. The stand-in answers no object
// queries, so it keeps only the services its subclasses use.
package com.torneno.object.query;

import com.torneno.object.transform.EntityPropertiesToDictionaryTransformer;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.type.TypeService;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class EntityObjectTypeBaseImpl {
  protected final TypeService typeService;
  protected final UserService userService;

  protected EntityObjectTypeBaseImpl(Object entityService, List<Class<?>> refClasses,
      EntityPropertiesToDictionaryTransformer propertiesTransformer, TypeService typeService, UserService userService,
      Set<String> validObjectTypeFilters, Set<Long> typeIds, Set<QName> typeQNames, String filterVisitorName) {
    this.typeService = typeService;
    this.userService = userService;
  }
}
