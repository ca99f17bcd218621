/*
 * Expression function, taking no arguments, that returns the admin console's internationalization
 * settings as a map: locale, time zone and calendar, each given as an id and a displayable name.
 * I18NSettingsHelper produces the I18NConfiguration, and this class only repackages its six
 * strings into a dictionary.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetI18NSettingsFromAdminConsole extends Function {
  private static final long serialVersionUID = 1L;
  public static final Id FN_ID = new Id(Domain.SYS, "prtl_publish_getI18NSettingsFromAdminConsole");
  /**
   * Marked transient so that serializing the function does not try to serialize the helper; it is
   * set only through the constructor.
   */
  private final transient I18NSettingsHelper i18NSettingsHelper;

  /**
   * ImmutableDictionary pairs these keys with the values array by position, so keyword i names
   * value i.
   */
  private static final String[] RESULT_KEYWORDS = new String[] {"localeId", "displayableLocale", "timeZoneId", "displayableTimeZone", "calendarId", "displayableCalendar"};

  public GetI18NSettingsFromAdminConsole(I18NSettingsHelper i18NSettingsHelper) {
    this.i18NSettingsHelper = i18NSettingsHelper;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    I18NSettingsHelper.I18NConfiguration i18NConfiguration = i18NSettingsHelper.getI18NConfigurationFromAdminConsole();
    // Each getter result is wrapped as a STRING value; reorder these entries and RESULT_KEYWORDS
    // together to keep keys and values matched.
    ImmutableDictionary dictionary = new ImmutableDictionary(RESULT_KEYWORDS, new Value[]{
        Type.STRING.valueOf(i18NConfiguration.getLocaleId()),
        Type.STRING.valueOf(i18NConfiguration.getDisplayableLocale()),
        Type.STRING.valueOf(i18NConfiguration.getTimeZoneId()),
        Type.STRING.valueOf(i18NConfiguration.getDisplayableTimeZoneName()),
        Type.STRING.valueOf(i18NConfiguration.getCalendarId()),
        Type.STRING.valueOf(i18NConfiguration.getDisplayableCalendarName())});
    return Type.MAP.valueOf(dictionary);
  }
}
