// Stand-in for the platform's map of the objects to export: each object (typed uuid) with its local
// id in its service, in the order added; the local id may be null where none is needed (a
// document's is needed to read its file).
package com.torneno.ix;

import com.torneno.ix.analysis.index.TypedUuid;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class LocalIdMap {
  private final Map<TypedUuid, Long> localIds = new LinkedHashMap<>();

  public void put(TypedUuid object, Long localId) {
    localIds.put(object, localId);
  }

  public void addAll(LocalIdMap other) {
    localIds.putAll(other.localIds);
  }

  public void forEach(BiConsumer<TypedUuid, Long> action) {
    localIds.forEach(action);
  }

  public int size() {
    return localIds.size();
  }

  public boolean isEmpty() {
    return localIds.isEmpty();
  }
}
