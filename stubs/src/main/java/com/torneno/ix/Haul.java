// Stand-in for the platform's export haul: the objects of one type in an export (of local id type I,
// uuid type U), here as the parameterized export properties each object has (name to value).
package com.torneno.ix;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.data.StripDesignObjectForExport;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public class Haul<I, U> {
  private final IaType type;
  private final Map<U, Map<String, String>> parameters;

  public Haul(IaType type, Map<U, Map<String, String>> parameters) {
    this.type = type;
    this.parameters = parameters;
  }

  /**
   * The objects' export properties, sensitive values included, each named <type>.<uuid>.<name>; none
   * when no object has any. The stand-in's object entries never hold these values, so stripping
   * changes nothing.
   */
  public Optional<Properties> getParameterizedExportPropertiesWithSensitiveData(StripDesignObjectForExport strip)
      throws AppianException {
    Properties properties = new Properties();
    parameters.forEach((uuid, values) ->
        values.forEach((name, value) -> properties.setProperty(type.getName() + "." + uuid + "." + name, value)));
    return properties.isEmpty() ? Optional.empty() : Optional.of(properties);
  }
}
