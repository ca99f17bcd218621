// Stand-in for the platform's lookup of design objects for guidance: an object by type id and uuid,
// through the loader put in for its type. Tests and the host put loaders in through putLoader (e.g.
// the portal service's getByUuid for the portal type).
package com.torneno.designguidance.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DesignGuidanceObjectInfoHelperService {
  private final Map<Long, Function<String, ?>> loaders = new ConcurrentHashMap<>();

  public void putLoader(Long typeId, Function<String, ?> loader) {
    loaders.put(typeId, loader);
  }

  /** The object, or null when no loader is put in for the type or the loader finds none. */
  public Object getObject(Long typeId, String uuid) {
    Function<String, ?> loader = loaders.get(typeId);
    return loader == null ? null : loader.apply(uuid);
  }
}
