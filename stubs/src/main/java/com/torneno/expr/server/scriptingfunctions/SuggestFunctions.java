// Stand-in for the platform's picker suggestions: the active members of a group whose usernames
// contain the query (ignoring case), by username, as a list of {uuid, username} dictionaries.
package com.torneno.expr.server.scriptingfunctions;

import com.torneno.ag.UserStore;
import com.torneno.object.AppianObjectService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import com.google.common.collect.ImmutableMap;

import java.util.Comparator;
import java.util.Locale;

public class SuggestFunctions {
  /** At most maxResults suggestions, all when it is null. */
  public TypedValue suggestUsers(AppianObjectService appianObjectService, ServiceContext serviceContext,
      String query, Long groupId, Integer maxResults) {
    Group group = UserStore.findGroup(groupId);
    String text = query == null ? "" : query.toLowerCase(Locale.ROOT);
    Object[] suggestions = UserStore.users().stream()
        .filter(user -> user.isActive() && group != null && user.getGroupUuids().contains(group.getUuid()))
        .filter(user -> user.getUsername().toLowerCase(Locale.ROOT).contains(text))
        .sorted(Comparator.comparing(UserProfile::getUsername))
        .limit(maxResults == null ? Long.MAX_VALUE : maxResults)
        .map(user -> ImmutableMap.of(text("uuid"), text(user.getUuid()), text("username"), text(user.getUsername())))
        .toArray();
    return new TypedValue(AppianTypeLong.LIST_OF_MAP, suggestions);
  }

  private static TypedValue text(String value) {
    return new TypedValue(AppianTypeLong.STRING, value);
  }
}
