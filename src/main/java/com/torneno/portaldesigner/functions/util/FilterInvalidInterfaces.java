/*
 * Turns a list of content ids into the UUIDs of the current versions that are interfaces declaring
 * no parameters, as an expression function with one keyword argument. eval casts the argument to
 * integers and widens them to longs. It fetches the current versions from the content service,
 * sorted by name, then filters them and returns a list of strings. Fetch errors and filter errors
 * are each logged and rethrown as expression runtime errors.
 */
package com.torneno.portaldesigner.functions.util;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rules.interfaces.Interface;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterInvalidInterfaces extends Function {
  private static final long serialVersionUID = 1L;

  public static final Id FN_ID = new Id(
    Domain.SYS,
    "prtl_util_filterInvalidInterfaces"
  );
  private static final Logger LOG = LoggerFactory.getLogger(FilterInvalidInterfaces.class);
  /**
   * Transient, so it is not serialized with the function; eval reads the content service from it
   * on each call.
   */
  private transient final LegacyServiceProvider legacyServiceProvider;
  private static final String[] KEYWORDS = { "interfaceIds" };

  public FilterInvalidInterfaces(LegacyServiceProvider lsp) {
    this.legacyServiceProvider = lsp;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    //Check to verify correct # of arguments passed in using appian platform convention
    ParameterCountException.check(value, 1, 1);
    // Each Integer is widened to Long for the id array, so [12, 7] becomes [12L, 7L].
    Long[] ids = Arrays.stream(Type.LIST_OF_INTEGER.castStorage(value[0], context))
      .map(Integer::longValue)
      .toArray(Long[]::new);

    ContentService cs = legacyServiceProvider.getContentService();
    Content[] versions;
    String[] uuids = null;
    try {
      // Results come back sorted ascending by name, so the returned UUIDs follow name order rather
      // than the order of the input ids.
      ResultPage results = cs.getVersionsPaging(ids, Content.VERSION_CURRENT, 0, -1, ContentConstants.COLUMN_NAME, Constants.SORT_ORDER_ASCENDING);
      versions = (Content[]) results.getResults();
    } catch (InvalidContentException | InvalidVersionException | PrivilegeException e) {
      LOG.error("Could not fetch interfaces for filtering", e);
      throw new ExpressionRuntimeException("Could not fetch interfaces for filtering");
    }
    try {
      // The null check must come before the length check so that an interface without a params
      // array is dropped instead of throwing; non-interface content and interfaces with any
      // parameter are also dropped.
      uuids = Arrays.stream(versions)
        .filter(content -> content instanceof Interface)
        .filter(i -> null != ((Interface)i).getParams())
        .filter(i -> 0 == ((Interface)i).getParams().length)
        .map(Content::getUuid)
        .toArray(String[]::new);
    } catch (Exception e) {
      LOG.error("Could not filter invalid interfaces", e);
      throw new ExpressionRuntimeException("Could not filter invalid interfaces");
    }
    // uuids is always assigned here, because both catch blocks throw.
    return Type.LIST_OF_STRING.valueOf(uuids);
  }
}
