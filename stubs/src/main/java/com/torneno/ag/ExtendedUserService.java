// Stand-in for the platform's extended user service: user lookups by uuid in the user store.
package com.torneno.ag;

import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserProfile;

public class ExtendedUserService {
  /** The username of the user with that uuid, or null when there is none. */
  public String getUsernameByUuid(String uuid) {
    return UserStore.users().stream().filter(user -> user.getUuid().equals(uuid))
        .map(UserProfile::getUsername).findFirst().orElse(null);
  }

  /** The user with that uuid; there must be one. */
  public User getUserByUuid(String uuid) {
    String username = getUsernameByUuid(uuid);
    if (username == null) {
      throw new IllegalArgumentException("No user with uuid " + uuid);
    }
    return new User(username);
  }
}
