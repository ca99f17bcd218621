/*
 * Holds one portal publishing request as an immutable value, and converts it to and from a
 * positional Object[] record that matches a record datatype and list datatype built once in a
 * static field. toObjectArray writes each field at a fixed index: the optional TypedUuid is
 * flattened into a QName string and a uuid, the optional PublishReason into its text, and the
 * boolean into 1L or 0L. fromObjectArray reverses that mapping and creates the token through
 * fromV1. FIELDS, FIELD_TYPES and the *_FIELD_IDX constants must stay aligned, so that position i
 * in each describes the same field. The datatype list is declared after the arrays it reads,
 * because static initializers run in textual order.
 */
package com.torneno.portaldesigner.searchserver;

import com.appian.dl.cdt.DatatypeBuilder;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * A portal publishing request, stored as a CDT alongside the publish portals lock.
 */
public final class PortalPublishingMessageToken {
  /**
   * Current version number that any new tokens will have.
   */
  public static final long PORTAL_PUBLISHING_CURRENT_VERSION = 1;

  private final String portalUuid;
  /**
   * Every instance gets this value from PORTAL_PUBLISHING_CURRENT_VERSION, because fromV1 is the
   * only caller of the private constructor.
   */
  private final Long version;
  private final String userUuid;
  /**
   * Nullable: equals and hashCode go through Objects helpers for it, and toObjectArray copies it
   * as is.
   */
  private final Long targetTag;
  private final boolean useCacheExportData;
  /**
   * May be null; in that case both precedent slots of the object array are written as null.
   */
  private final TypedUuid affectedPrecedentTypedUuid;
  /**
   * May be null; in that case the reason text slot is written as null.
   */
  private final PublishReason publishReason;


  /**
   * Private, so every instance is created through fromV1, directly or by way of fromObjectArray.
   */
  private PortalPublishingMessageToken(
      String portalUuid,
      Long version,
      String userUuid,
      Long targetTag,
      boolean useCacheExportData,
      TypedUuid affectedPrecedentTypedUuid,
      PublishReason publishReason
  ) {
    this.portalUuid = portalUuid;
    this.version = version;
    this.userUuid = userUuid;
    this.targetTag = targetTag;
    this.useCacheExportData = useCacheExportData;
    this.affectedPrecedentTypedUuid = affectedPrecedentTypedUuid;
    this.publishReason = publishReason;
  }

  /**
   * Stamps the current version number on the token; callers cannot choose the version.
   */
  public static PortalPublishingMessageToken fromV1(
      String portalUuid,
      String userUuid,
      Long targetTag,
      boolean useCacheExportData,
      TypedUuid affectedPrecedentTypedUuid,
      PublishReason publishReason
  ) {
    return new PortalPublishingMessageToken(
        portalUuid,
        PORTAL_PUBLISHING_CURRENT_VERSION,
        userUuid,
        targetTag,
        useCacheExportData,
        affectedPrecedentTypedUuid,
        publishReason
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
    PortalPublishingMessageToken that = (PortalPublishingMessageToken) o;
    // portalUuid, version and userUuid are dereferenced directly, while the remaining fields go
    // through Objects.equals and may be null.
    return portalUuid.equals(that.portalUuid) &&
        version.equals(that.version) &&
        userUuid.equals(that.userUuid) &&
        Objects.equals(targetTag, that.targetTag) &&
        useCacheExportData == that.useCacheExportData &&
        Objects.equals(affectedPrecedentTypedUuid, that.affectedPrecedentTypedUuid) &&
        Objects.equals(publishReason, that.publishReason);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, which keeps equal tokens on equal hash
    // codes.
    return Objects.hash(
        portalUuid,
        version,
        userUuid,
        targetTag,
        useCacheExportData,
        affectedPrecedentTypedUuid,
        publishReason
    );
  }

  public String getPortalUuid() {
    return portalUuid;
  }

  public Long getVersion() {
    return version;
  }

  public String getUserUuid() {
    return userUuid;
  }

  public Long getTargetTag() {
    return targetTag;
  }

  public boolean getUseCacheExportData() {
    return useCacheExportData;
  }

  public TypedUuid getAffectedPrecedentTypedUuid() {
    return affectedPrecedentTypedUuid;
  }

  public PublishReason getPublishReason() {
    return publishReason;
  }

  @Override
  public String toString() {
    return MoreObjects
        .toStringHelper(PortalPublishingMessageToken.class)
        .add("portalUuid", portalUuid)
        .add("version", version)
        .add("userUuid", userUuid)
        .add("targetTag", targetTag)
        .add("useCacheExportData", useCacheExportData)
        .add("affectedPrecedentTypedUuid", affectedPrecedentTypedUuid)
        .add("publishReason", publishReason)
        .toString();
  }

  //*************************************SEARCH PART********************************//

  // Datatype information
  public enum PublishPortalMessageTokensCdt {

    /**
     * These two ids are passed to DatatypeBuilder as the record type id and the list type id, in
     * that order.
     */
    PORTAL_PUBLISHING_MESSAGE_TOKEN(-13L),
    PORTAL_PUBLISHING_MESSAGE_TOKEN_LIST(-14L);

    private final long id;

    PublishPortalMessageTokensCdt(long id) {
      this.id = id;
    }

    public long id() {
      return this.id;
    }
  }

  // names of fields to appear in the generated cdts
  public static final String PROP_VERSION = "version";
  /**
   * These strings become the field names of the generated datatype, so changing one renames the
   * stored field.
   */
  public static final String PROP_PORTAL_UUID = "portalUuid";
  public static final String PROP_USER_UUID = "userUuid";
  public static final String PROP_TARGET_TAG = "targetTag";
  public static final String PROP_USE_CACHE_EXPORT_DATA = "useCacheExportData";
  public static final String PROP_AFFECTED_PRECEDENT_TYPE = "affectedPrecedentType";
  public static final String PROP_AFFECTED_PRECEDENT_UUID = "affectedPrecedentUuid";
  public static final String PROP_PUBLISH_REASON_TEXT = "publishReasonText";

  public static Datatype getDatatype() {
    // Index 0 is the record type and index 1 the list type, following the order in which
    // newRecordAndList returns them.
    return PORTAL_PUBLISHING_MESSAGE_TOKENS_DTS.get(0);
  }

  public static Datatype getListDatatype() {
    return PORTAL_PUBLISHING_MESSAGE_TOKENS_DTS.get(1);
  }

  // field names, in field index order
  private static final String[] FIELDS = new String[]{
      PROP_VERSION,
      PROP_PORTAL_UUID,
      PROP_USER_UUID,
      PROP_TARGET_TAG,
      PROP_USE_CACHE_EXPORT_DATA,
      PROP_AFFECTED_PRECEDENT_TYPE,
      PROP_AFFECTED_PRECEDENT_UUID,
      PROP_PUBLISH_REASON_TEXT
  };

  // data types of the fields
  private static final Long[] FIELD_TYPES = new Long[]{
      AppianTypeLong.INTEGER, //version
      AppianTypeLong.STRING, //portal_uuid
      AppianTypeLong.STRING, //user_uuid
      AppianTypeLong.INTEGER, //target_tag
      AppianTypeLong.BOOLEAN, // useCacheExportData
      AppianTypeLong.STRING, // affected_precedent_type
      AppianTypeLong.STRING, // affected_precedent_uuid
      AppianTypeLong.STRING // publish_reason_text
  };

  /**
   * Each index must match the position of its name in FIELDS and its type in FIELD_TYPES; for
   * example, index 3 is PROP_TARGET_TAG with AppianTypeLong.INTEGER.
   */
  private static final int VERSION_FIELD_IDX = 0;
  private static final int PORTAL_UUID_FIELD_IDX = 1;
  private static final int USER_UUID_FIELD_IDX = 2;
  private static final int TARGET_TAG_FIELD_IDX = 3;
  private static final int USE_CACHE_EXPORT_DATA_FIELD_IDX = 4;
  private static final int AFFECTED_PRECEDENT_TYPE_FIELD_IDX = 5;
  private static final int AFFECTED_PRECEDENT_UUID_FIELD_IDX = 6;
  private static final int PUBLISH_REASON_TEXT_FIELD_IDX = 7;

  /**
   * Must stay below FIELDS and FIELD_TYPES; if it were declared above them, both arrays would
   * still be null when this initializer runs.
   */
  private static final List<Datatype> PORTAL_PUBLISHING_MESSAGE_TOKENS_DTS = DatatypeBuilder
      .newRecordAndList(
          new QName("http://www.appian.com/ae/types/2009", PortalPublishingMessageToken.class.getSimpleName()),
          PublishPortalMessageTokensCdt.PORTAL_PUBLISHING_MESSAGE_TOKEN.id(),
          PublishPortalMessageTokensCdt.PORTAL_PUBLISHING_MESSAGE_TOKEN_LIST.id(),
          FIELDS,
          FIELD_TYPES
      );

  /**
   * Example: a token with useCacheExportData true and no precedent or reason produces [1,
   * portalUuid, userUuid, targetTag, 1L, null, null, null].
   */
  public static Object[] toObjectArray(PortalPublishingMessageToken messageToken) {
    // The array length follows FIELDS, which has eight entries, so adding a field means adding
    // both a name and an index.
    Object[] value = new Object[FIELDS.length];
    value[VERSION_FIELD_IDX] = messageToken.getVersion();
    value[PORTAL_UUID_FIELD_IDX] = messageToken.getPortalUuid();
    value[USER_UUID_FIELD_IDX] = messageToken.getUserUuid();
    value[TARGET_TAG_FIELD_IDX] = messageToken.getTargetTag();
    // The boolean is stored as the Long 1L or 0L, and fromObjectArray reads it back by comparing
    // with 1L.
    value[USE_CACHE_EXPORT_DATA_FIELD_IDX] = messageToken.getUseCacheExportData() ? 1L : 0L;
    // The precedent type is written as its QName string, which fromObjectArray parses back with
    // QName.valueOf.
    value[AFFECTED_PRECEDENT_TYPE_FIELD_IDX] = messageToken.getAffectedPrecedentTypedUuid() != null
        ? messageToken.getAffectedPrecedentTypedUuid().getType().getQname().toString() : null;
    value[AFFECTED_PRECEDENT_UUID_FIELD_IDX] = messageToken.getAffectedPrecedentTypedUuid() != null
        ? messageToken.getAffectedPrecedentTypedUuid().getUuid() : null;
    value[PUBLISH_REASON_TEXT_FIELD_IDX] = messageToken.getPublishReason() != null
        ? messageToken.getPublishReason().getText() : null;

    return value;
  }

  /**
   * The version slot is never read; the rebuilt token carries PORTAL_PUBLISHING_CURRENT_VERSION
   * through fromV1.
   */
  public static PortalPublishingMessageToken fromObjectArray(Object[] value) {
    String portalUuid = (String) value[PORTAL_UUID_FIELD_IDX];
    String userUuid = (String) value[USER_UUID_FIELD_IDX];
    // The slot must hold a Long or null; any other type throws ClassCastException.
    Long targetTag = (Long) value[TARGET_TAG_FIELD_IDX];
    // Any value other than 1L reads as false, and a null in this slot throws NullPointerException
    // when it is unboxed.
    boolean useCacheExportData = ((Long) value[USE_CACHE_EXPORT_DATA_FIELD_IDX]).longValue() == 1L;

    TypedUuid affectedPrecedentTypedUuid = null;
    PublishReason publishReason = null;

    // The precedent is rebuilt only when both its type and its uuid are present; if just one is
    // present, it is dropped and the precedent stays null.
    if (value[AFFECTED_PRECEDENT_TYPE_FIELD_IDX] != null && value[AFFECTED_PRECEDENT_UUID_FIELD_IDX] != null) {
      IaType affectedPrecedentType = IaType.valueOfQName(QName.valueOf((String) value[AFFECTED_PRECEDENT_TYPE_FIELD_IDX]));
      String affectedPrecedentUuid = (String) value[AFFECTED_PRECEDENT_UUID_FIELD_IDX];

      affectedPrecedentTypedUuid = new TypedUuid(affectedPrecedentType, affectedPrecedentUuid);
    }

    if (value[PUBLISH_REASON_TEXT_FIELD_IDX] != null) {
      // The reason is restored from the text that toObjectArray stored with getText.
      publishReason = PublishReason.fromText((String) value[PUBLISH_REASON_TEXT_FIELD_IDX]);
    }

    return fromV1(portalUuid, userUuid, targetTag, useCacheExportData, affectedPrecedentTypedUuid, publishReason);
  }
}
