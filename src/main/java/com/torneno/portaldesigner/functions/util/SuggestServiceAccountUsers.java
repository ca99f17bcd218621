/*
 * Provides an expression function that suggests users matching a query, limited to members of the
 * service-account system role group. eval checks that exactly one argument was passed, reads it as
 * a string and hands it to evalInternal. evalInternal lets only members of the designer role group
 * continue. It then does the group lookup and the user suggestion with admin rights. Any exception
 * from that path reaches the caller as a runtime exception carrying the
 * service-account-suggest-failed error code.
 */
package com.torneno.portaldesigner.functions.util;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.scriptingfunctions.SuggestFunctions;
import com.torneno.object.AppianObjectService;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.authz.SystemRole;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.type.TypedValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The collaborators below are injected through the constructor and marked transient, which is what
 * these two serialization warnings report.
 */
@SuppressFBWarnings(
      value = { "SE_BAD_FIELD", "SE_TRANSIENT_FIELD_NOT_RESTORED"},
      justification = "FindBugs is just plain wrong about typedValueValueConverter"
)
public class SuggestServiceAccountUsers extends Function {
   private static final long serialVersionUID = 1L;
   // The function is registered under this identifier in the SYS domain.
   public static final Id FN_ID = new Id(Domain.SYS, "prtl_util_suggestServiceAccountUsers");

   // Holds one parameter name, and eval uses its length as both the minimum and maximum argument
   // count, so adding a name here changes the function's arity.
   private static final String[] KEYWORDS = new String[] { "query" };

   private final transient ExtendedGroupService extendedGroupService;

   private final transient AppianObjectService appianObjectService;
   private final transient SuggestFunctions suggestFunctions;
   private final transient SecurityEscalator securityEscalator;
   // Turns the TypedValue returned by suggestUsers into the expression Value that eval returns.
   private final transient java.util.function.Function<TypedValue,Value> typedValueValueConverter;

   public SuggestServiceAccountUsers(
         ExtendedGroupService extendedGroupService,
         AppianObjectService appianObjectService, SuggestFunctions suggestFunctions,
         SecurityEscalator securityEscalator, java.util.function.Function<TypedValue, Value> typedValueValueConverter) {
      // Registers the parameter names so a caller can pass query by keyword as well as by
      // position.
      setKeywords(KEYWORDS);

      this.extendedGroupService = extendedGroupService;

      this.appianObjectService = appianObjectService;
      this.suggestFunctions = suggestFunctions;
      this.securityEscalator = securityEscalator;
      this.typedValueValueConverter = typedValueValueConverter;
   }

   @Override
   public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
      // Fails with a ParameterCountException before any service call unless exactly one argument
      // is given.
      ParameterCountException.check(args, KEYWORDS.length, KEYWORDS.length);
      // The argument is cast to a string using the caller's session, and the raw string is taken
      // out of the resulting value.
      String query = Type.STRING.cast(args[0], context.getSession()).getValue();

      // Everything that evalInternal throws is wrapped here, including the designer-check
      // IllegalStateException and any failure inside runAsAdmin.
      try{
         return evalInternal(query, context.getServiceContext());
      }catch (Exception e){
         throw new AppianRuntimeException(
               e,
               ErrorCode.PORTALS_SERVICE_ACCOUNT_SUGGEST_FAILED
         );
      }
   }

   private Value evalInternal(String query, ServiceContext serviceContext) throws Exception{
      // The caller is identified by the service context's name, and this check runs before
      // escalation, so a non-designer never reaches the admin-rights block.
      if (!extendedGroupService.isUserMember(serviceContext.getName(), SystemRole.DESIGNER.getGroupUuid())) {
         throw new IllegalStateException("This function can only be called by a Designer user");
      }
      // The lambda's return value is passed back out through runAsAdmin and becomes the function
      // result.
      return securityEscalator.runAsAdmin(() -> {
         // The service-account group is looked up by the UUID of its system role.
         Group serviceAccountGroup = extendedGroupService.getGroup(SystemRole.SERVICE_ACCOUNT.getGroupUuid());
         // The caller's own service context is passed in even though the call runs escalated, and
         // the service-account group id narrows the suggestions to that group.
         TypedValue returnDictionariesTv = suggestFunctions.suggestUsers(
               appianObjectService,
               serviceContext,
               query,
               serviceAccountGroup.getId(),
               null
         );

         return typedValueValueConverter.apply(returnDictionariesTv);
      });
   }

}
