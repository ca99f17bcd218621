package com.torneno.portaldesigner.searchserver;

import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Set;

/**
 * Defines a list of methods to interact with the affected portals search server.
 */
public interface AffectedPortalsSearchService {

  /**
   * Each entry is keyed by its design object's composite ID.
   */
  void upsertAffectedPortals(Set<AffectedPortals> affectedPortals);

  void deleteAffectedPortalsByTypedUuids(Set<TypedUuid> typedUuidsSet);

  void deleteAffectedPortals(Set<AffectedPortals> affectedPortals);

  void deleteData();

  /**
   * Returns only design objects that have an entry. An empty result means no portal references
   * them.
   */
  Set<AffectedPortals> getAffectedPortalsByDesignObjects(Set<TypedUuid> typedUuids);

  Set<AffectedPortals> getAffectedPortalsByPortalUuids(Set<String> portalUuids);

  long count();
}
