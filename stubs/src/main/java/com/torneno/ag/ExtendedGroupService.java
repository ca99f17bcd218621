// Stand-in for the platform's group service: group lookups and memberships from the user store; the
// current user sees a restricted group only as its member or as a system administrator.
package com.torneno.ag;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.UserProfile;

public class ExtendedGroupService {
  public boolean isUserMember(String username, String groupUuid) {
    UserProfile user = UserStore.findUser(username);
    return user != null && user.getGroupUuids().contains(groupUuid);
  }

  public Group getGroup(String groupUuid) throws InvalidGroupException, PrivilegeException {
    Group group = UserStore.findGroup(groupUuid);
    if (group == null) {
      throw new InvalidGroupException("No group with uuid " + groupUuid);
    }
    if (group.isRestricted() && !UserStore.isCurrentUserAdministrator()
        && !SpringSecurityContextHelper.getCurrentSecurityContext().getMemberGroupUuids().contains(groupUuid)) {
      throw new PrivilegeException("The current user may not see group " + groupUuid);
    }
    return group;
  }
}
