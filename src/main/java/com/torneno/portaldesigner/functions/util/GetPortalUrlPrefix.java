package com.torneno.portaldesigner.functions.util;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.publicportal.service.PortalAdministrationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
When calling this function with no arguments, a null argument or a blank argument, the function returns the default
portal url prefix. When including the host argument, the function will return that portal url with the https prefix
and "/" suffix.
 */
public class GetPortalUrlPrefix extends Function {
  private static final long serialVersionUID = 1L;
  public static final Id FN_ID = new Id(Domain.SYS, "prtl_util_getUrlPrefix");
  private static final Logger LOG = LoggerFactory.getLogger(GetPortalUrlPrefix.class);

  private final transient PortalAdministrationService portalAdministrationService;
  /**
   * The optional argument is named "host".
   */
  private static final String[] KEYWORDS = {"host"};

  public GetPortalUrlPrefix(PortalAdministrationService pas) {
    setKeywords(KEYWORDS);
    portalAdministrationService = pas;
  }

  /** Get a Portal URL Prefix
   * @param context AppianScriptContext
   * @return the https url prefix of the given host, or of the default host
   */
  // CHECKSTYLE:OFF
  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    // CHECKSTYLE:ON
    check(args, 0, 1);

    String defaultUrlPrefix = "https://" + portalAdministrationService.getDefaultHost() + "/";

    // Return the default if no host is passed
    if (args.length != 1 || args[0].getValue() == null || ((String) args[0].getValue()).isBlank()) {
      return Type.STRING.valueOf(defaultUrlPrefix);
    }

    // A specific host was passed. When it is used, the https prefix and "/" suffix will be added.
    try {
      // The host is used as given, with no trimming or validation.
      return Type.STRING.valueOf("https://" + (String) args[0].getValue() + "/");
    } catch (RuntimeException e) {
      // On any runtime failure the error is logged and the default prefix is returned instead.
      LOG.error("Failed to get portal url prefix", e);
    }

    return Type.STRING.valueOf(defaultUrlPrefix);
  }
}
