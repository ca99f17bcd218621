// Stand-in for the platform's UserProfile CDT value: reads the user profile a value holds.
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Value;

public class UserProfile {
  private final com.torneno.suiteapi.personalization.UserProfile profile;

  public UserProfile(Value<com.torneno.suiteapi.personalization.UserProfile> value) {
    this.profile = value.getValue();
  }

  public String getUsername() {
    return profile.getUsername();
  }

  public boolean isActive() {
    return profile.isActive();
  }
}
