// Stand-in for the platform's selection facade: reads a LabelValue selector (label "uuid", values of
// {type: type id, uuid} dictionaries), or a list of them after a "selection" entry, and selects those
// objects through the object query service.
package com.torneno.object;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;

import java.util.Arrays;

public class AppianObjectServiceSelectionFacade {
  private final AppianObjectService appianObjectService;

  public AppianObjectServiceSelectionFacade(AppianObjectService appianObjectService) {
    this.appianObjectService = appianObjectService;
  }

  public AppianObjectSelection select(Value<?> selector) {
    Object value = selector.getValue();
    Record[] labelValues = value instanceof Record[] ? (Record[]) value : new Record[] {(Record) value};
    Select[] selects = Arrays.stream(labelValues).filter(labelValue -> !"selection".equals(labelValue.get("label")))
        .flatMap(labelValue -> {
          if (!"uuid".equals(labelValue.get("label"))) {
            throw new IllegalArgumentException("Only selection by uuid is supported, not " + labelValue.get("label"));
          }
          return Arrays.stream((Variant[]) labelValue.get("value"));
        }).map(variant -> {
          Dictionary reference = (Dictionary) variant.getValue().getValue();
          return SelectId.buildUuidReference(reference.getValue("type").longValue(), reference.getValue("uuid").toString());
        }).toArray(Select[]::new);
    return appianObjectService.select(selects);
  }
}
