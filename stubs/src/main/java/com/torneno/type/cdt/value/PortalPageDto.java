// Stand-in for the platform's PortalPage CDT value: reads the fields of a PortalPage record.
package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PortalPageDto {
  private final Record record;

  public PortalPageDto(Value value) {
    this.record = (Record) value.getValue();
  }

  /** The record the page is read from. */
  Record record() {
    return record;
  }

  public boolean isIsGroup() {
    return Boolean.TRUE.equals(record.get("isGroup"));
  }

  public String getObjectUuid() {
    return (String) record.get("objectUuid");
  }

  public boolean isAreUrlParamsEncrypted() {
    return Boolean.TRUE.equals(record.get("areUrlParamsEncrypted"));
  }

  /** The names of the interface inputs the page fills from URL parameters; empty when there are none. */
  public List<String> getObjectInputs() {
    String[] inputs = (String[]) record.get("objectInputs");
    return inputs == null ? List.of() : List.of(inputs);
  }

  /** The child pages; empty when there are none. */
  public List<PortalPageDto> getChildren() {
    Record[] children = (Record[]) record.get("children");
    return children == null ? List.of()
        : Arrays.stream(children).map(child -> new PortalPageDto(child.getType().valueOf(child))).collect(Collectors.toList());
  }
}
