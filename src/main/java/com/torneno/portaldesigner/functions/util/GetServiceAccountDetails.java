/*
 * Turns a service account UUID into a scripting map with the account's username and whether it
 * counts as valid. eval reads the single argument and passes it to getServiceAccountDetails, which
 * asks getUserProfile for the profile and packs the result into a ServiceAccountDetails.
 * getUserProfile gets a UserInfoFunctions from the supplier and looks the UUID up with the two
 * user services. isValid comes out false only when a profile is found and is not active. A blank
 * UUID, or any exception during the lookup, gives a null username and true.
 */
package com.torneno.portaldesigner.functions.util;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.scriptingfunctions.UserInfoFunctions;
import com.torneno.security.user.service.UserService;
import com.torneno.type.cdt.value.UserProfile;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class GetServiceAccountDetails extends Function {

  public static final String FN_NAME = "prtl_util_getServiceAccountDetails";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * The one named parameter, so the function takes a single UUID argument.
   */
  private static final String[] KEYWORDS = {"serviceAccountUuid"};
  private static final Logger LOG = Logger.getLogger(GetServiceAccountDetails.class);

  private final UserService userService;
  private final ExtendedUserService extendedUserService;
  /**
   * Called once per getUserProfile call; the Spring config passes UserInfoFunctions::new, so each
   * lookup builds a new instance.
   */
  private final Supplier<UserInfoFunctions> userInfoFunctionsSupplier;

  /**
   * Immutable result pair; only the enclosing class can create one, through the private
   * constructor.
   */
  public static final class ServiceAccountDetails {
    private final String username;
    private final boolean isValid;

    private ServiceAccountDetails(String username, boolean isValid) {
      this.username = username;
      this.isValid = isValid;
    }

    public String getUsername() {
      return username;
    }

    public boolean getIsValid() {
      return isValid;
    }
  }

  public GetServiceAccountDetails(
      UserService userService,
      ExtendedUserService extendedUserService,
      Supplier<UserInfoFunctions> userInfoFunctionsSupplier
  ) {
    setKeywords(KEYWORDS);
    this.userService = userService;
    this.extendedUserService = extendedUserService;
    this.userInfoFunctionsSupplier = userInfoFunctionsSupplier;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    String serviceAccountUuid = value[0].toString();

    ServiceAccountDetails serviceAccountDetails = getServiceAccountDetails(serviceAccountUuid);

    // The username may be null in the fallback cases, and isValid becomes the scripting boolean
    // constants.
    return Type.MAP.valueOf(
      ImmutableDictionary.of(
        "username", Type.STRING.valueOf(serviceAccountDetails.getUsername()),
        "isValid", serviceAccountDetails.getIsValid() ? Value.TRUE : Value.FALSE
      )
    );
  }

  public ServiceAccountDetails getServiceAccountDetails(String serviceAccountUuid) {
    // An empty or null UUID means no account is set, which is reported as valid with no username,
    // e.g. "" gives username null and isValid true.
    if (serviceAccountUuid == null || serviceAccountUuid.isEmpty()) {
      return new ServiceAccountDetails(null, true);
    }

    try {
      // The UserInfoFunctions instance is obtained from the supplier
      // only when this scripting function is actually called
      UserProfile userProfile = getUserProfile(serviceAccountUuid);
      // For example, a found, active profile "svc_reports" gives (svc_reports, true), and the same
      // profile deactivated gives (svc_reports, false).
      return new ServiceAccountDetails(userProfile.getUsername(), userProfile.isActive());
    } catch (Exception e) {
      // The account could not be looked up. Fall back to reporting it as "valid" so that
      // a lookup failure is not reported as an invalid service account.
      LOG.info("Encountered exception when attempting to retrieve service account details for service account with uuid " + serviceAccountUuid, e);
      return new ServiceAccountDetails(null, true);
    }
  }

  /**
   * Any exception from the supplier, the lookup or the wrapping propagates to
   * getServiceAccountDetails, where it is caught.
   */
  UserProfile getUserProfile(String serviceAccountUuid) throws Exception {
    UserInfoFunctions userInfoFunctions = userInfoFunctionsSupplier.get();
    Value<com.torneno.suiteapi.personalization.UserProfile> userProfileValue = userInfoFunctions.getUserInfoByUuid_appian_internal(userService, extendedUserService, serviceAccountUuid);
    return new UserProfile(userProfileValue);
  }
}
