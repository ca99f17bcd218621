// Stand-in for the platform's evolution metadata: the display names of functions (by id) and rules (by
// uuid), for versioned names that are shown under another name. A name nobody put in is shown as the
// caller's own name. Tests and the host put display names in through each provider's put.
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.Id;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EvolutionMetadataProviders {
  private final DisplayNames<Id> functions = new DisplayNames<>();
  private final DisplayNames<String> rules = new DisplayNames<>();

  public DisplayNames<Id> getFunctionEvolutionMetadataProvider() {
    return functions;
  }

  public DisplayNames<String> getRuleEvolutionMetadataProvider() {
    return rules;
  }

  /** Display names by key. */
  public static final class DisplayNames<K> {
    private final Map<K, String> names = new ConcurrentHashMap<>();

    public void put(K key, String displayName) {
      names.put(key, displayName);
    }

    /** The display name put in for the key, else the given name. */
    public String getDisplayName(K key, String name) {
      return names.getOrDefault(key, name);
    }
  }
}
