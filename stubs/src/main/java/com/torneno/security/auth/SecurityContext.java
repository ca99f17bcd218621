// Stand-in for the platform's security context: who the current user is and their groups.
package com.torneno.security.auth;

import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.type.refs.UserRef;

import java.util.Set;

public class SecurityContext {
  private final UserRef userRef;
  private final Set<String> memberGroupUuids;

  SecurityContext(UserProfile user) {
    this.userRef = new UserRef(user.getId(), user.getUsername());
    this.memberGroupUuids = user.getGroupUuids();
  }

  public UserRef getUserRef() {
    return userRef;
  }

  public Set<String> getMemberGroupUuids() {
    return memberGroupUuids;
  }
}
