// Stand-in for the platform's URI template (RFC 6570): {name} and {+name} insert a parameter
// (percent-encoded, {+...} keeping reserved characters), {?a,b} adds a query of the given
// parameters; a parameter that is not given is left out.
package com.appian.uri;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UriTemplate {
  private static final Pattern EXPRESSION = Pattern.compile("\\{([+?]?)([^}]*)}");

  private final String template;

  public UriTemplate(String template) {
    this.template = template;
  }

  public String expand(Map<String, Object> parameters) {
    Matcher matcher = EXPRESSION.matcher(template);
    StringBuilder uri = new StringBuilder();
    while (matcher.find()) {
      String operator = matcher.group(1);
      StringJoiner expansion = "?".equals(operator) ? new StringJoiner("&", "?", "").setEmptyValue("")
          : new StringJoiner(",");
      for (String name : matcher.group(2).split(",")) {
        Object value = parameters.get(name);
        if (value != null) {
          String text = "+".equals(operator) ? value.toString() : encode(value.toString());
          expansion.add("?".equals(operator) ? name + "=" + text : text);
        }
      }
      matcher.appendReplacement(uri, Matcher.quoteReplacement(expansion.toString()));
    }
    matcher.appendTail(uri);
    return uri.toString();
  }

  private static String encode(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }

  @Override
  public String toString() {
    return template;
  }
}
