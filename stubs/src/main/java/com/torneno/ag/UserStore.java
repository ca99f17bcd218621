// Stand-in for the platform's user and group directory: users and groups held in memory, read by the
// user, group and security stand-ins. It starts with one group per system role and an active
// "administrator" who is a system administrator and a designer, under the uuid the platform gives
// its system administrator (SYSTEM_ADMINISTRATOR_USER0). Tests and the host add users and
// groups through putUser and putGroup.
package com.torneno.ag;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.authz.SystemRole;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.UserProfile;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public final class UserStore {
  public static final String ADMINISTRATOR = "administrator";

  private static final Map<String, UserProfile> USERS = new ConcurrentHashMap<>();
  private static final Map<String, Group> GROUPS = new ConcurrentHashMap<>();
  private static final AtomicLong NEXT_ID = new AtomicLong(1);

  static {
    for (SystemRole role : SystemRole.values()) {
      putGroup(role.getGroupUuid(), StringUtils.capitalize(role.name().toLowerCase().replace('_', ' ')), false);
    }
    USERS.put(ADMINISTRATOR, new UserProfile(NEXT_ID.getAndIncrement(), "SYSTEM_ADMINISTRATOR_USER0", ADMINISTRATOR, true,
        ImmutableSet.of(SystemRole.SYSTEM_ADMINISTRATOR.getGroupUuid(), SystemRole.DESIGNER.getGroupUuid())));
  }

  private UserStore() {
  }

  /** Stores a user as a member of the given groups; a user of that name keeps its id and uuid. */
  public static UserProfile putUser(String username, boolean active, String... groupUuids) {
    return USERS.compute(username, (name, old) -> new UserProfile(
        old == null ? NEXT_ID.getAndIncrement() : old.getId(),
        old == null ? UUID.randomUUID().toString() : old.getUuid(),
        name, active, ImmutableSet.copyOf(groupUuids)));
  }

  public static Group putGroup(String uuid, String name, boolean restricted) {
    return GROUPS.compute(uuid, (key, old) ->
        new Group(old == null ? NEXT_ID.getAndIncrement() : old.getId(), uuid, name, restricted));
  }

  /** The user of that name, or null. */
  public static UserProfile findUser(String username) {
    return USERS.get(username);
  }

  public static Collection<UserProfile> users() {
    return USERS.values();
  }

  /** The group with that uuid, or null. */
  public static Group findGroup(String uuid) {
    return GROUPS.get(uuid);
  }

  /** The group with that id, or null. */
  public static Group findGroup(Long id) {
    return GROUPS.values().stream().filter(group -> group.getId().equals(id)).findFirst().orElse(null);
  }

  /**
   * Whether the current user is a system administrator, or is named (by username or by the uuid of one
   * of their groups) in the given permission set.
   */
  public static boolean isCurrentUserAmong(Collection<String> usernamesAndGroupUuids) {
    SecurityContext user = SpringSecurityContextHelper.getCurrentSecurityContext();
    return isCurrentUserAdministrator() || usernamesAndGroupUuids.contains(user.getUserRef().getUsername())
        || !Collections.disjoint(usernamesAndGroupUuids, user.getMemberGroupUuids());
  }

  public static boolean isCurrentUserAdministrator() {
    return SpringSecurityContextHelper.getCurrentSecurityContext().getMemberGroupUuids()
        .contains(SystemRole.SYSTEM_ADMINISTRATOR.getGroupUuid());
  }
}
