// Stand-in for the platform's user service: user profiles, references and names from the user store.
package com.torneno.security.user.service;

import com.torneno.ag.UserStore;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.type.refs.UserRef;

public class UserService {
  public UserProfile getUserProfile(String username) {
    UserProfile user = UserStore.findUser(username);
    if (user == null) {
      throw new IllegalArgumentException("No user named " + username);
    }
    return user;
  }

  public UserRef getUserRef(String username) {
    UserProfile user = getUserProfile(username);
    return new UserRef(user.getId(), user.getUsername());
  }

  /** The username of the user with that id, or null when there is none. */
  public String getUsernameFromId(Long id) {
    return UserStore.users().stream().filter(user -> user.getId().equals(id))
        .map(UserProfile::getUsername).findFirst().orElse(null);
  }
}
