/*
 * Backs the affected-portals search service with a CdtRepo fetched from a supplier, storing each
 * AffectedPortals as a record of its datatype. Writes convert objects with toTv and upsert them in
 * one request. Lookups and deletes by design object match the designObjectCompositeId field with
 * an "in" filter. Lookups by portal use a containsAny filter on the portal UUID list, and results
 * are rebuilt with fromTv.
 */
package com.torneno.portaldesigner.searchserver;

import com.appian.dl.cdt.TypedValues;
import com.appian.dl.query.cdt.CdtCriteria;
import com.appian.dl.query.cdt.CdtFilter;
import com.appian.dl.query.cdt.CdtQuery;
import com.appian.dl.repo.cdt.CdtPersistRequest;
import com.appian.dl.repo.cdt.CdtQueryRequest;
import com.appian.dl.repo.cdt.CdtRepo;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class AffectedPortalsSearchServiceImpl implements AffectedPortalsSearchService {

  private final Supplier<CdtRepo> cdtRepoSupplier;

  /**
   * The supplier is consulted on every operation rather than being cached in a field.
   */
  private CdtRepo getRepo() {
    return cdtRepoSupplier.get();
  }

  public AffectedPortalsSearchServiceImpl(Supplier<CdtRepo> cdtRepoSupplier) {
    this.cdtRepoSupplier = cdtRepoSupplier;
  }

  @Override
  public void upsertAffectedPortals(Set<AffectedPortals> affectedPortals) {
    // The whole set goes into a single upsert request.
    TypedValue[] affectedPortalsTvArray = affectedPortals.stream()
        .map(AffectedPortals::toTv)
        .toArray(TypedValue[]::new);

    CdtPersistRequest request = CdtPersistRequest
        .builder()
        .upsert(affectedPortalsTvArray)
        .build();

    getRepo().persist(request);
  }

  @Override
  public void deleteAffectedPortals(Set<AffectedPortals> affectedPortals) {
    // Only the composite ids are used, so every stored record for each listed design object is
    // deleted, whatever portal UUIDs the passed objects hold.
    List<String> compositeIds = affectedPortals
        .stream()
        .map(AffectedPortals::getDesignObjectCompositeId)
        .collect(Collectors.toList());
    CdtCriteria compositeIdCriteria = CdtFilter.in(
        AffectedPortals.Field.designObjectCompositeId.toString(),
        TypedValues.tvStringList(compositeIds)
    );
    getRepo().deleteDataByCriteria(AffectedPortals.getDatatype(), compositeIdCriteria);
  }

  @Override
  public void deleteAffectedPortalsByTypedUuids(Set<TypedUuid> typedUuidsSet) {
    // Ids are built with the same TypedUuid.toCompositeId call the AffectedPortals constructor
    // uses, so they match the stored designObjectCompositeId values.
    List<String> compositeIds = typedUuidsSet
        .stream()
        .map(typedUuid -> TypedUuid.toCompositeId(
          typedUuid.getUuid(),
          typedUuid.getType()
        ))
        .collect(Collectors.toList());
    CdtCriteria compositeIdCriteria = CdtFilter.in(
        AffectedPortals.Field.designObjectCompositeId.toString(),
        TypedValues.tvStringList(compositeIds)
    );
    getRepo().deleteDataByCriteria(AffectedPortals.getDatatype(), compositeIdCriteria);
  }

  @Override
  public void deleteData() {
    getRepo().deleteData();
  }

  @Override
  public Set<AffectedPortals> getAffectedPortalsByDesignObjects(Set<TypedUuid> typedUuids) {
    List<String> compositeIds = typedUuids
        .stream()
        .map(typedUuid -> TypedUuid.toCompositeId(
            typedUuid.getUuid(),
            typedUuid.getType()
        ))
        .collect(Collectors.toList());
    CdtCriteria compositeIdCriteria = CdtFilter.in(
        AffectedPortals.Field.designObjectCompositeId.toString(),
        TypedValues.tvStringList(compositeIds)
    );

    // allUnsorted returns every match with no ordering.
    CdtQuery request = CdtQuery.builder()
        .criteria(compositeIdCriteria)
        .allUnsorted()
        .build();

    CdtRepo repo = getRepo();
    List<TypedValue> affectedPortalsTvs = repo
        .query(CdtQueryRequest.request(AffectedPortals.getDatatype(), request).build())
        .getResults();
    // An empty query result yields a new empty HashSet.
    if (affectedPortalsTvs.isEmpty()) {
      return new HashSet<>();
    } else {
      return affectedPortalsTvs.stream()
          .map(AffectedPortals::fromTv)
          .collect(Collectors.toSet());
    }
  }

  @Override
  public Set<AffectedPortals> getAffectedPortalsByPortalUuids(Set<String> portalUuids) {
    // A record matches when its portal list shares at least one UUID with the input. For example,
    // a record listing {A, B} is returned for input {B, C}.
    CdtFilter portalUuidsFilter = CdtFilter.containsAny(
        AffectedPortals.Field.affectedPortalUuids.toString(),
        TypedValues.tvStringList(portalUuids)
    );
    CdtQuery request = CdtQuery.builder()
        .criteria(portalUuidsFilter)
        .allUnsorted()
        .build();
    ImmutableList<TypedValue> results = getRepo().query(
        CdtQueryRequest.request(AffectedPortals.getDatatype(), request).build()).getResults();

    // Collecting into a set merges records that are equal by uuid, type and portal set.
    return results.stream()
        .map(AffectedPortals::fromTv)
        .collect(Collectors.toSet());
  }

  @Override
  public long count() {
    // Counts every record in the repo; the bulk loader treats zero as an empty index.
    return getRepo().count();
  }
}
