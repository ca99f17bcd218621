// Stand-in for the platform's user information functions: a user's profile by uuid.
package com.torneno.expr.server.scriptingfunctions;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.personalization.UserProfile;

public class UserInfoFunctions {
  public Value<UserProfile> getUserInfoByUuid_appian_internal(
      UserService userService, ExtendedUserService extendedUserService, String uuid) {
    String username = extendedUserService.getUsernameByUuid(uuid);
    if (username == null) {
      throw new IllegalArgumentException("No user with uuid " + uuid);
    }
    return Type.USER_PROFILE.valueOf(userService.getUserProfile(username));
  }
}
