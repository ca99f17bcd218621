/*
 * Pairs one design object's identity (its UUID, its IaType and a composite id derived from both)
 * with the set of portal UUIDs referencing it. It converts to and from the record TypedValue that
 * the search service stores. The Field enum fixes both the record datatype's field order, built
 * once in the static block, and the array slots written by toTv and read by fromTv. All three must
 * stay aligned.
 */
package com.torneno.portaldesigner.searchserver;

import com.appian.dl.cdt.DatatypeBuilder;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Represents a model used by the search service to convert to the correct format to be inserted.
 */
public class AffectedPortals {

  private static final Datatype DT;

  static {
    List<NamedTypedValue> fields = new ArrayList<>(Field.values().length);
    for (Field field : Field.values()) {
      fields.add(new NamedTypedValue(field.name(), field.getDatatypeId()));
    }
    // Fields are added in Field.values() order, which is the same ordinal order toTv and fromTv
    // use as array indexes.
    DT = DatatypeBuilder.recordBuilder(-1L).addFields(fields)
        .qName(new QName("http://www.appian.com/ae/types/2009", "AffectedPortals")).build();
  }

  private final String designObjectUuid;
  private final IaType designObjectIaType;
  private final String designObjectCompositeId;
  private final Set<String> affectedPortalUuids;

  public AffectedPortals(String designObjectUuid, IaType designObjectIaType, Set<String> affectedPortalUuids) {
    this.designObjectUuid = designObjectUuid;
    this.designObjectIaType = designObjectIaType;
    // Computed once at construction; uuid and type are final, so it cannot go stale.
    this.designObjectCompositeId = TypedUuid.toCompositeId(designObjectUuid, designObjectIaType);
    // The given set is stored without copying, so add and remove change the caller's set and need
    // a mutable set. fromTv supplies a fresh HashSet. Because hashCode includes this set, changing
    // it while the object sits in a hash-based set breaks lookups there.
    this.affectedPortalUuids = affectedPortalUuids;
  }

  public String getDesignObjectUuid() {
    return designObjectUuid;
  }

  public IaType getDesignObjectIaType() {
    return designObjectIaType;
  }

  public String getDesignObjectCompositeId() {
    return designObjectCompositeId;
  }

  public Set<String> getAffectedPortalUuids() {
    return affectedPortalUuids;
  }

  /**
   * Builds a new TypedUuid on each call, from the same pair the composite id was derived from.
   */
  public TypedUuid getTypedUuid() {
    return new TypedUuid(designObjectIaType, designObjectUuid);
  }

  public void addAffectedPortalUuid(String portalUuid) {
    this.affectedPortalUuids.add(portalUuid);
  }

  public void removeAffectedPortalUuids(Set<String> portalUuidsSet) {
    this.affectedPortalUuids.removeAll(portalUuidsSet);
  }

  public static Datatype getDatatype() {
    return DT;
  }

  public enum Field {
    designObjectUuid(AppianTypeLong.STRING),
    designObjectIaTypeName(AppianTypeLong.STRING),
    designObjectCompositeId(AppianTypeLong.STRING),
    affectedPortalUuids(AppianTypeLong.LIST_OF_STRING);

    private final long datatypeId;

    Field(long datatypeId) {
      this.datatypeId = datatypeId;
    }

    public long getDatatypeId() {
      return datatypeId;
    }
  }

  public TypedValue toTv() {
    Object[] value = new Object[Field.values().length];
    value[Field.designObjectUuid.ordinal()] = designObjectUuid;
    // The type is stored by its name; fromTv maps it back with IaType.valueOfName.
    value[Field.designObjectIaTypeName.ordinal()] = designObjectIaType.getName();
    value[Field.designObjectCompositeId.ordinal()] = designObjectCompositeId;
    // The set is written as a String array, which fromTv casts back to String[].
    value[Field.affectedPortalUuids.ordinal()] = affectedPortalUuids.toArray(new String[0]);
    return new TypedValue(DT.getId(), value);
  }

  /**
   * The stored composite id is not read back; the constructor recomputes it from uuid and type.
   */
  public static AffectedPortals fromTv(TypedValue affectedPortalsTv) {
    Object[] value = (Object[]) affectedPortalsTv.getValue();
    String designObjectUuid = (String) value[Field.designObjectUuid.ordinal()];
    IaType designObjectIaType = IaType.valueOfName((String) value[Field.designObjectIaTypeName.ordinal()]);
    String[] affectedPortalUuids = (String[]) value[Field.affectedPortalUuids.ordinal()];
    return new AffectedPortals(
        designObjectUuid,
        designObjectIaType,
        Sets.newHashSet(affectedPortalUuids)
    );
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AffectedPortals that = (AffectedPortals) o;
    // The composite id is left out because it follows from uuid and type. Set equality ignores
    // order, so portal sets {A, B} and {B, A} compare equal; hashCode uses the same three fields.
    return (
      Objects.equals(this.designObjectUuid, that.designObjectUuid)
        && Objects.equals(designObjectIaType, that.designObjectIaType)
        && Objects.equals(this.affectedPortalUuids, that.affectedPortalUuids)
      );
  }

  @Override
  public int hashCode() {
    return Objects.hash(designObjectUuid, designObjectIaType, affectedPortalUuids);
  }
}
