// Stand-in for the platform's user profile service. The module only hands it to the
// internationalization settings, which here show names in the primary locale and read no user
// preferences, so it has no members.
package com.torneno.suiteapi.personalization;

public class UserProfileService {
}
