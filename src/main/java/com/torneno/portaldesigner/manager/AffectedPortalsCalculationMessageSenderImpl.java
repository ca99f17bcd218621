/*
 * Turns persisted object changes into Kafka messages that ask for the affected portals to be
 * calculated. Change reports arrive through performPostPersistAction: synchronous updates are sent
 * at once, incremental updates are queued in a shared list, and bulk loads are ignored. When a
 * replication loop finishes with no bulk load in progress, onReplicationLoopFinished folds the
 * queued changes into one upsert message and one delete message, then empties the list. Both paths
 * send through calculateAffectedPortals, which keeps only supported precedent types and skips the
 * send when none remain.
 */
package com.torneno.portaldesigner.manager;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.ix.analysis.IaPostPersistActionHandler;
import com.torneno.ix.analysis.IaPostPersistData;
import com.torneno.ix.analysis.IaReplicatorLoopListener;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.changelog.ChangeType;
import com.torneno.portal.persistence.PortalPublishInfo;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portaldesigner.messaging.AffectedPortalsCalculationKafkaTopic;
import com.torneno.portaldesigner.messaging.AffectedPortalsCalculationMessageToken;
import com.torneno.publicportal.constants.PortalConstants;
import com.torneno.suiteapi.common.TestLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class AffectedPortalsCalculationMessageSenderImpl implements AffectedPortalsCalculationMessageSender,
                                                            IaPostPersistActionHandler, IaReplicatorLoopListener {


    private final Logger LOG = Logger.getLogger(AffectedPortalsCalculationMessageSenderImpl.class);

    private final KafkaTopicManager topicManager;
    private final PortalService portalService;
    /**
     * Incremental updates queued between replication loops. performPostPersistAction fills it,
     * onReplicationLoopFinished drains and clears it, and getIaPostPersistDataList hands out this
     * same list.
     */
    private final List<IaPostPersistData> iaPostPersistDataList;
    private final Supplier<Long> currentTimeProvider;


    public AffectedPortalsCalculationMessageSenderImpl(KafkaTopicManager topicManager, Supplier<Long> currentTimeProvider, final PortalService portalService) {
        this.topicManager = topicManager;
        this.iaPostPersistDataList = new ArrayList<>();
        this.currentTimeProvider = currentTimeProvider;
        this.portalService = portalService;
    }

    /**
     * Send a Kafka message for the objects of a supported precedent type.
     */
    @Override
    public void calculateAffectedPortals(AffectedPortalsMessageType messageType, Set<TypedUuid> objectTypedUuids, String userUuid, Long timestamp,
                    Map<String, Long> portalUuidToTargetTagMap) throws Exception {

        // Filtering first means a set with, say, only unsupported types becomes empty and nothing
        // is sent; the parameter is reassigned to a new set rather than changed in place.
        objectTypedUuids = objectTypedUuids.stream().filter(o -> (PortalConstants.SUPPORTED_PRECEDENT_TYPES.contains(o.getType()))).collect(Collectors.toSet());
        if (!objectTypedUuids.isEmpty()) {
            try {
                topicManager.sendMessage(AffectedPortalsCalculationMessageToken.fromV1(
                                messageType, objectTypedUuids, userUuid, timestamp, portalUuidToTargetTagMap), AffectedPortalsCalculationKafkaTopic.AFFECTED_PORTALS_CALCULATION_TOPIC_NAME);
            } catch (KafkaTopicManager.KafkaMissingRequirement e) {
                // A missing Kafka requirement is swallowed only inside test code; anywhere else it
                // is rethrown to the caller.
                if (!TestLocation.isInTestCode()) {
                    throw e;
                }
            }
        }
    }

    /**
     * Perform an action based on the IaPostPersistDataMode specified in {@code postPersistData}.
     * Accumulate any incremental updates into {@code iaPostPersistDataList}.
     * Send a Kafka message for any synchronous update.
     * Do nothing for a bulk load.
     */
    @Override
    public void performPostPersistAction(IaPostPersistData postPersistData) {
        try {
            switch (postPersistData.getMode()) {
                // Bulk loads produce no message here, and onReplicationLoopFinished also skips
                // sending while a bulk load is in progress.
                case BULK_LOAD:
                    break;
                case INCREMENTAL_UPDATE:
                    // Queued, not sent: these are merged and sent together once the replication
                    // loop finishes.
                    iaPostPersistDataList.add(postPersistData);
                    break;
                case SYNCHRONOUS_UPDATE:
                    // Plugins are dropped before the portal lookup, so they never reach the
                    // message.
                    Set<TypedUuid> typedUuidsWithoutPlugins = getTypedUuidsWithoutPlugins(postPersistData);
                    // Only PORTAL entries are looked up, and portals without publish info are
                    // skipped; a repeated portal uuid or a null target tag would make toMap throw,
                    // which the catch below logs.
                    Map<String, Long> portalUuidToTargetTagMap = typedUuidsWithoutPlugins.stream()
                            .filter(typedUuid -> typedUuid.getType() == IaType.PORTAL)
                            .map(typedUuid -> portalService.getPublishInfoByPortalUuid(typedUuid.getUuid()))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toMap(PortalPublishInfo::getPortalUuid, PortalPublishInfo::getTargetTag));
                    calculateAffectedPortals(getMessageTypeFromIaChangeType(postPersistData.getChangeType()),
                            typedUuidsWithoutPlugins,
                            postPersistData.getUserUuid(),
                            postPersistData.getTimestamp(),
                            portalUuidToTargetTagMap);
                    break;
                default:
                    // Any other mode is rejected, but the catch below only logs it.
                    throw new IllegalStateException("Unexpected IA mode: " + postPersistData.getMode());
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so this method does not throw to its caller.
            LOG.error("Failed to send message", e);
        }
    }

    /**
     * Return a set of the {@link IaPostPersistData#getObjectTypedUuids()}, except with all
     * objects of type {@link IaType#PLUGIN} filtered out.
     */
    private static Set<TypedUuid> getTypedUuidsWithoutPlugins(IaPostPersistData postPersistData) {
        return postPersistData.getObjectTypedUuids().stream()
                .filter(typedUuid -> typedUuid.getType() != IaType.PLUGIN)
                .collect(Collectors.toSet());
    }

    /**
     * Return the list of {@link IaPostPersistData} objects accumulated by the {@link #performPostPersistAction(IaPostPersistData)}
     * method.
     */
    public List<IaPostPersistData> getIaPostPersistDataList() {
        // Returns the live list, not a copy, so callers see and change the same queue that
        // onReplicationLoopFinished drains.
        return iaPostPersistDataList;
    }

    /**
     * Nothing is needed at loop start; queued changes are handled only when the loop finishes.
     */
    @Override
    public void onReplicationLoopStarted() {}

    /**
     * Builds two separate sets from {@code iaPostPersistDataList}. The first contains all
     * the deleted objects. The second contains all upserted objects.
     * Removes any objects in the second set that also appear in the first set, then sends
     * a Kafka message for each non-empty set.
     */
    @Override
    public void onReplicationLoopFinished(BulkLoadStatus bulkLoadStatus) throws Exception {
        // Only send messages if a bulk load is NOT in progress.
        if (bulkLoadStatus == BulkLoadStatus.NO) {
            try {
                // Gathers the objects from every queued delete into one set, so an object deleted
                // several times in the loop is reported once.
                Set<TypedUuid> deleteChanges = iaPostPersistDataList.stream()
                        .filter(iaPostPersistData -> iaPostPersistData.getChangeType() == ChangeType.delete)
                        .map(IaPostPersistData::getObjectTypedUuids)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());
                Set<TypedUuid> upsertChanges = iaPostPersistDataList.stream()
                        .filter(iaPostPersistData -> iaPostPersistData.getChangeType() == ChangeType.upsert)
                        .map(IaPostPersistData::getObjectTypedUuids)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());
                // Remove any upsertChanges that also appear as a deleteChange.
                upsertChanges = upsertChanges.stream().filter(typedUuid -> !deleteChanges.contains(typedUuid)).collect(Collectors.toSet());
                // After the filter above, queued upserts {A, B} and a delete of {B} give upserts
                // {A} and deletes {B}, so B is reported only as deleted.
                if (upsertChanges.size() != 0) {
                    Map<String, Long> portalUuidToTargetTagMap = upsertChanges.stream()
                            .filter(typedUuid -> typedUuid.getType() == IaType.PORTAL)
                            .map(typedUuid -> portalService.getPublishInfoByPortalUuid(typedUuid.getUuid()))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toMap(PortalPublishInfo::getPortalUuid, PortalPublishInfo::getTargetTag));
                    // Loop-end upserts carry the token's sentinel user uuid instead of any one
                    // change's user, and take their time from currentTimeProvider.
                    calculateAffectedPortals(AffectedPortalsMessageType.upsert, upsertChanges,
                            AffectedPortalsCalculationMessageToken.SENTINEL_USER_UUID_TO_INDICATE_LOOKUP_NEEDED, currentTimeProvider.get(),
                            portalUuidToTargetTagMap);
                }
                if (deleteChanges.size() != 0) {
                    // Deletes go out under the fixed user string shown, with a null target tag map
                    // because no publish info is looked up for them.
                    calculateAffectedPortals(AffectedPortalsMessageType.delete, deleteChanges,
                            "SYSTEM_ADMINISTRATOR_USER0", currentTimeProvider.get(), null);
                }
            } finally {
                // Clearing in finally empties the queue even when a send throws, so those changes
                // are not retried. While a bulk load runs, this whole block is skipped and the
                // queue carries over to a later loop.
                iaPostPersistDataList.clear();
            }
        }
    }

    /**
     * Maps each change type one to one; any other value throws, which performPostPersistAction
     * logs.
     */
    AffectedPortalsMessageType getMessageTypeFromIaChangeType(ChangeType changeType) {
        switch (changeType) {
            case upsert:
                return AffectedPortalsMessageType.upsert;
            case delete:
                return AffectedPortalsMessageType.delete;
            default:
                throw new IllegalArgumentException("Received an unexpected IA ChangeType: " + changeType);
        }
    }
}
