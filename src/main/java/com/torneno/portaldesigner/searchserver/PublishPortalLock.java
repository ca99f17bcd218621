/*
 * Models a single counted lock record: a name, a version, a holder count, a heartbeat time and an
 * insertion-ordered set of message tokens. The record converts to and from a TypedValue whose
 * array slots follow the Field ordinal order, and its Datatype is built once from the same enum.
 * Each acquire, release and reset increments the version. A heartbeat increments it only when
 * accepted, and an add only when a token is new. The token set is cleared when the last holder
 * releases or when a timeout reset drops all holders.
 */
package com.torneno.portaldesigner.searchserver;

import com.appian.dl.cdt.DatatypeBuilder;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Persist unpublished messages onto a single lock row in the repository.
 */
public class PublishPortalLock {

  private static final Datatype DT;
  /**
   * Zero serves as the starting version, the starting holder count and the fallback for null
   * fields in fromTv, and isLockAcquired compares the count against it.
   */
  public static final Long DEFAULT_VALUE_FOR_LOCK = 0L;

  /**
   * Wait 15 minutes for the portal content to be imported
   */
  static final long HEARTBEAT_TIMEOUT_IMPORT_IN_SECONDS = 900;

  public static final String PUBLISH_PORTALS_LOCK_NAME = "publish-portals-lock";

  /**
   * Name column, used in the where clause when querying the lock
   */
  private final String lockName;

  /**
   * The version number that is incremented upon every change to the lock. Upsert operations in the CDT repo use this field
   * as the version in optimistic locking.
   */
  private Long version;

  /**
   * The lock's value: how many holders currently have the lock acquired. The lock is only released once every holder
   * has released it.
   */
  private Long lockValue;

  /**
   * The time of last heartbeat and the time when the lock was acquired
   */
  private Long timeOfLastHeartbeatMs;

  /**
   * The set of portal messages that need to be consumed
   */
  private Set<PortalPublishingMessageToken> publishMessageTokens;

  static {
    // One record field is added per Field constant in declaration order, so the schema's field
    // positions match the ordinals used as array slots in toTv and fromTv.
    List<NamedTypedValue> fields = new ArrayList<>(Field.values().length);
    for (Field field : Field.values()) {
      fields.add(new NamedTypedValue(field.name(), field.datatypeId));
    }
    DT = DatatypeBuilder.recordBuilder(-1L)
        .addFields(fields)
        .qName(new QName("http://www.appian.com/ae/types/2009", PublishPortalLock.class.getSimpleName()))
        .build();
  }

  /**
   * Builds an unacquired lock with version 0, count 0, a heartbeat of now and an empty
   * LinkedHashSet.
   */
  public PublishPortalLock() {
    this(PUBLISH_PORTALS_LOCK_NAME,
        DEFAULT_VALUE_FOR_LOCK,
        DEFAULT_VALUE_FOR_LOCK,
        System.currentTimeMillis(),
        new LinkedHashSet<>()
    );
  }

  /**
   * Keeps the given set itself, so later clears and adds change the caller's set and the set
   * returned by getPublishMessageTokens.
   */
  PublishPortalLock(String lockName,
      Long version,
      Long lockValue,
      Long timeOfLastHeartbeatMs,
      Set<PortalPublishingMessageToken> publishMessageTokens) {
    this.lockName = lockName;
    this.version = version;
    this.lockValue = lockValue;
    this.timeOfLastHeartbeatMs = timeOfLastHeartbeatMs;
    this.publishMessageTokens = publishMessageTokens;
  }

  public static Datatype getDatatype() {
    return DT;
  }

  public String getLockName() {
    return lockName;
  }

  public Long getVersion() {
    return version;
  }

  public Long getLockValue() {
    return lockValue;
  }

  public Long getLastHeartbeatMs() {
    return timeOfLastHeartbeatMs;
  }

  /**
   * Rejects the heartbeat, leaving the version unchanged, when there is no holder or the heartbeat
   * age has reached the timeout, because a timed-out lock is meant to be reset rather than
   * revived.
   */
  public boolean heartbeat() {
    if (!isLockAcquired() || isLockTimedOut()) {
      return false;
    }
    this.timeOfLastHeartbeatMs = getCurrentTimeMs();
    this.version++;
    return true;
  }

  public Set<PortalPublishingMessageToken> getPublishMessageTokens() {
    return publishMessageTokens;
  }

  public boolean addPortalsToPublish(Set<PortalPublishingMessageToken> publishMessageTokensToAdd) {
    if (!this.isLockAcquired()) {
      return false;
    }
    // addAll is false when every token is already present, so re-adding known tokens returns false
    // and causes no version bump.
    boolean hasChanged = publishMessageTokens.addAll(publishMessageTokensToAdd);
    if (hasChanged) {
      this.version++;
    }
    return hasChanged;
  }

  /**
   * Has no timeout or count check: a count of 2 becomes 3, and the heartbeat restarts now.
   */
  public void acquireLock() {
    this.version++;
    lockValue += 1;
    timeOfLastHeartbeatMs = System.currentTimeMillis();
  }

  /**
   * The count is decremented only above zero, so it never goes negative, and tokens are dropped
   * only on the 1 to 0 step. The version still increments on a release at count 0.
   */
  public void releaseLock() {
    if (isLockAcquired()) {
      lockValue--;
      if (!isLockAcquired()) {
        publishMessageTokens.clear();
      }
    }
    this.version++;
  }

  /**
   * Drops every holder at once, for example a count of 3 becomes 0, and a heartbeat of 0 keeps
   * isLockTimedOut false afterwards.
   */
  public void resetLockAfterTimeout() {
    if (isLockAcquired()) {
      timeOfLastHeartbeatMs = 0L;
      lockValue = 0L;
      publishMessageTokens.clear();
    }
    this.version++;
  }

  public boolean isLockAcquired() {
    return lockValue > DEFAULT_VALUE_FOR_LOCK;
  }

  /**
   * A heartbeat that is null or 0 never counts as timed out. With a heartbeat at t, a clock of t
   * plus 900000 ms is timed out because the check uses >=.
   */
  public boolean isLockTimedOut() {
    return isLockAcquired()
        && getLastHeartbeatMs() != null
        && getLastHeartbeatMs() != 0
        && (System.currentTimeMillis() - getLastHeartbeatMs()) >= getTimeoutMs();
  }

  /**
   * 900 seconds gives 900000 ms.
   */
  long getTimeoutMs() {
    return TimeUnit.SECONDS.toMillis(HEARTBEAT_TIMEOUT_IMPORT_IN_SECONDS);
  }

  long getCurrentTimeMs() {
    return System.currentTimeMillis();
  }

  public enum Field {
    lockName(AppianTypeLong.STRING),
    lockValue(AppianTypeLong.INTEGER),
    lockAcquiredTime(AppianTypeLong.INTEGER),
    version(AppianTypeLong.INTEGER),
    /**
     * lockAcquiredTime holds timeOfLastHeartbeatMs.
     */
    portalPublishingMessageTokens(PortalPublishingMessageToken.PublishPortalMessageTokensCdt.PORTAL_PUBLISHING_MESSAGE_TOKEN_LIST.id());

    private final long datatypeId;

    Field(long datatypeId) {
      this.datatypeId = datatypeId;
    }
  }

  public TypedValue toTv() {
    Object[] value = new Object[Field.values().length];
    value[Field.lockName.ordinal()] = lockName;
    value[Field.lockValue.ordinal()] = this.lockValue;
    value[Field.lockAcquiredTime.ordinal()] = this.timeOfLastHeartbeatMs;
    value[Field.version.ordinal()] = this.version;
    // Each token becomes a nested object array, in set iteration order.
    value[Field.portalPublishingMessageTokens.ordinal()] = this.publishMessageTokens
        .stream()
        .map(PortalPublishingMessageToken::toObjectArray)
        .toArray();
    return new TypedValue(DT.getId(), value);
  }

  public static PublishPortalLock fromTv(TypedValue publishPortalLockTv) {
    Object[] value = (Object[]) publishPortalLockTv.getValue();

    String lockName = (String) value[Field.lockName.ordinal()];
    Long lockValue = (Long) value[Field.lockValue.ordinal()];
    Long timeOfLastHeartbeatMs = (Long) value[Field.lockAcquiredTime.ordinal()];
    Long version = (Long) value[Field.version.ordinal()];
    // Tokens are rebuilt into a LinkedHashSet, keeping the stored order, and tokens that are equal
    // by equals collapse into one.
    Object[] publishMessageTokensAsObjects = (Object[]) value[Field.portalPublishingMessageTokens.ordinal()];

    Set<PortalPublishingMessageToken> messageTokensToReturn = Arrays.stream(publishMessageTokensAsObjects)
        .map(object -> (Object[]) object)
        .map(PortalPublishingMessageToken::fromObjectArray)
        .collect(Collectors.toCollection(LinkedHashSet::new));

    // A null version, count or heartbeat becomes 0, so such a record reads back as unacquired at
    // version 0.
    return new PublishPortalLock(
        lockName,
        version == null ? DEFAULT_VALUE_FOR_LOCK : version,
        lockValue == null ? DEFAULT_VALUE_FOR_LOCK : lockValue,
        timeOfLastHeartbeatMs == null ? DEFAULT_VALUE_FOR_LOCK : timeOfLastHeartbeatMs,
        messageTokensToReturn
    );
  }
}
