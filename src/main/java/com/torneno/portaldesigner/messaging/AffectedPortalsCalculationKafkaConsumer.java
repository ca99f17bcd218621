/*
 * Consumes batches of design-object change messages from a Kafka topic, keeps an index mapping
 * each design object to the portals that use it current, and sends republishing requests for the
 * portals affected. processMessages drives the flow: for each distinct message,
 * modifyAffectedPortalsIndex picks the upsert or delete path, which reads and rewrites index
 * entries through AffectedPortalsSearchService using precedent lookups from design object search;
 * populatePortalImpactMap then records the portal, modifier, target tag, precedent and reason.
 * After the loop, design guidance is recalculated once for the objects whose index entries were
 * created or removed, and one publishing message is sent per recorded impact. Per-batch state
 * travels as a set and a map passed between calls, not in fields. The constructor registers the
 * instance as the topic consumer, and overrideConsumerProperties sizes the fetch from a serialized
 * sample message.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.features.FeatureToggleClient;
import com.torneno.fullobjectdependency.calculator.AffectedObjectsResult;
import com.torneno.fullobjectdependency.calculator.UuidAndTypeQName;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectServiceFacade;
import com.torneno.object.designguidance.DesignGuidancePersisterConsumer;
import com.torneno.portal.featuretoggle.PortalFeatureTogglesSpringConfig;
import com.torneno.portal.manager.PortalPublishingMessageSender;
import com.torneno.portal.persistence.PrecedentInfo;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.functions.publish.PortalReactionHelpers;
import com.torneno.portaldesigner.manager.AffectedPortalsMessageType;
import com.torneno.portaldesigner.messaging.metrics.AffectedPortalsCalculationKafkaMetricsCollector;
import com.torneno.portaldesigner.searchserver.AffectedPortals;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;
import com.torneno.services.ServiceContextFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import static com.torneno.expr.server.fn.object.ObjectPropertyName.MODIFIED_AT;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.MODIFIER;
import static com.torneno.ix.analysis.index.IaType.FREEFORM_RULE;
import static com.torneno.ix.analysis.index.IaType.INTERFACE;
import static com.torneno.ix.analysis.index.IaType.PORTAL;
import static com.torneno.portal.persistence.PublishReason.PRECEDENT_DELETE;
import static com.torneno.portal.persistence.PublishReason.PRECEDENT_UPSERT;
import static com.torneno.portaldesigner.messaging.metrics.AffectedPortalsCalculationKafkaMetricsCollector.AFFECTED_PORTALS_CALCULATION_KAFKA_METRICS_COLLECTOR;
import static java.util.stream.Collectors.toSet;

/**
 * Holds no per-batch state in fields: each processMessages call builds its own impact map and
 * guidance set, so the fields are only collaborators and the clock.
 */
public class AffectedPortalsCalculationKafkaConsumer implements KafkaConsumerProcessor<AffectedPortalsCalculationMessageToken>{
    private final Logger LOGGER = Logger.getLogger(AffectedPortalsCalculationKafkaConsumer.class);

    /**
     * Expected number of update messages arriving in quick succession; used to size the minimum fetch.
     */
    static Long EXPECTED_NUMBER_OF_SEQUENTIAL_UPDATE_CALLS = 3L;

    /**
     * This is the amount of time we will wait, in milliseconds, for data to be ready before beginning to process it.
     */
    static Long MAX_WAIT_TIME_BEFORE_STARTING_TO_PROCESS = 2000L;

    /**
     * Consumer group name passed to the topic registration in the constructor.
     */
    public static final String AFFECTED_PORTALS_CALCULATION_CONSUMER_GROUP = "AFFECTED_PORTALS_CALCULATION_CONSUMER_GROUP";
    private final AffectedPortalsCalculationKafkaMessageHandler messageHandler;
    /**
     * Read only when a plugin change triggers the nested index refresh, to timestamp that refresh
     * message.
     */
    private final Supplier<Long> currentTimeSupplier;

    private final AffectedPortalsSearchService affectedPortalsSearchService;
    private final DesignObjectSearchService designObjectSearchService;
    private final PortalPublishingMessageSender portalPublishingMessageSender;
    private final DesignGuidancePersisterConsumer designGuidancePersisterConsumer;
    private final FeatureToggleClient featureToggleClient;

    /**
     * The two properties fetched per object in retrieveModifierInfo; both are read back from each
     * result by parameter name.
     */
    static ObjectPropertyName[] MODIFIER_AOS_PROPS = { MODIFIER, MODIFIED_AT };

    public AffectedPortalsCalculationKafkaConsumer(
            AffectedPortalsCalculationKafkaMessageHandler kafkaMessageHandler,
            KafkaTopicManager kafkaTopicManager,
            AffectedPortalsSearchService affectedPortalsSearchService,
            DesignObjectSearchService designObjectSearchService,
            PortalPublishingMessageSender portalPublishingMessageSender,
            DesignGuidancePersisterConsumer designGuidancePersisterConsumer,
            FeatureToggleClient featureToggleClient,
            Supplier<Long> currentTimeSupplier)
    {
        this.messageHandler = kafkaMessageHandler;
        this.currentTimeSupplier = currentTimeSupplier;

        // Registers this instance as the topic's queue consumer while it is being constructed,
        // passing the topic name for both name arguments, the consumer group and the metrics
        // collector; the numeric argument and the two suppliers are handed to the topic manager as
        // they stand.
        kafkaTopicManager.registerQueueConsumer(
                AffectedPortalsCalculationKafkaTopic.AFFECTED_PORTALS_CALCULATION_TOPIC_NAME,
                AffectedPortalsCalculationKafkaTopic.AFFECTED_PORTALS_CALCULATION_TOPIC_NAME,
                10,
                () -> 100L,
                () -> (double) TimeUnit.SECONDS.toMillis(3L),
                AffectedPortalsCalculationKafkaMetricsCollector.AFFECTED_PORTALS_CALCULATION_KAFKA_METRICS_COLLECTOR,
                this,
                AFFECTED_PORTALS_CALCULATION_CONSUMER_GROUP);

        this.affectedPortalsSearchService = affectedPortalsSearchService;
        this.designObjectSearchService = designObjectSearchService;
        this.portalPublishingMessageSender = portalPublishingMessageSender;
        this.designGuidancePersisterConsumer = designGuidancePersisterConsumer;
        this.featureToggleClient =  featureToggleClient;
    }

    /**
     * Handles one fetched batch in two phases: the loop updates the index and collects portal
     * impacts per message, and only after it do guidance recalculation and publishing run, once
     * each, over everything the batch gathered.
     */
    @Override
    public int processMessages(List<AffectedPortalsCalculationMessageToken> messages) {
        writeToDebugLogIfEnabled(() -> "processMessages() was called with " + messages.size() + " messages");
        PortalImpactMap portalImpactMap = new PortalImpactMap();
        // Comparison ignores the timestamp, so of two otherwise equal messages the first one is
        // processed and its timestamp is the one used.
        Set<AffectedPortalsCalculationMessageToken> processedMessages = new HashSet<>();
        // Filled by the index-changing methods across all messages of the batch: created or
        // deleted entries add their objects, and delete messages remove the deleted objects
        // themselves.
        Set<TypedUuid> objectsToRecalculateGuidanceFor = new HashSet<>();

        // The duplicate check scans every message processed so far, so its cost grows with the
        // square of the batch size.
        for (AffectedPortalsCalculationMessageToken message : messages) {
            // Skip messages that duplicate an already processed one apart from the timestamp
            if (processedMessages.stream().anyMatch(processedMessage -> processedMessage.equalsWithoutTimestamp(message))) {
                continue;
            }
            processedMessages.add(message);
            Set<TypedUuid> objectTypedUuids = message.getObjectTypedUuidSet();

            AffectedPortalsMessageType messageType = message.getMessageType();
            if (LOGGER.isDebugEnabled()) {
                writeToDebugLogIfEnabled(()->"Processing design object changes (" + messageType + ") for these design objects: " + objectTypedUuids);
            }
            String userUuid = message.getUserUuid();
            Long timestamp = message.getTimestamp();
            Map<String, Long> portalUuidToTargetTagMap = message.getPortalUuidToTargetTagMap();
            // Computed once so that both branches of populatePortalImpactMap can fall back to a
            // null target tag instead of reading a missing map.
            boolean isNullPortalUuidToTargetTagMap = portalUuidToTargetTagMap == null;

            // Runs for every message type, refreshIndexWithoutPublishing included; that type only
            // skips the impact recording below.
            AffectedPortalsInfo affectedPortalsInfo = modifyAffectedPortalsIndex(objectTypedUuids, messageType, objectsToRecalculateGuidanceFor);
            if (messageType != AffectedPortalsMessageType.refreshIndexWithoutPublishing) {
                populatePortalImpactMap(
                        portalImpactMap,
                        objectTypedUuids,
                        userUuid,
                        timestamp,
                        portalUuidToTargetTagMap,
                        isNullPortalUuidToTargetTagMap,
                        affectedPortalsInfo,
                        getPublishReasonFromAffectedPortalsMessageType(messageType));
            }
        }

        // Runs before any publishing; its exceptions are caught inside, so publishing still
        // proceeds.
        recalculateDesignGuidance(objectsToRecalculateGuidanceFor);
        // Each impact becomes one publishing call; a failure in one call is caught in
        // sendPortalPublishingMessage and does not stop the others.
        portalImpactMap.getPortalImpacts().forEach(portalImpact ->
                sendPortalPublishingMessage(
                        portalImpact.getPortalUuid(),
                        portalImpact.getModifier(),
                        portalImpact.getTargetTag(),
                        portalImpact.getAffectedPrecedentTypedUuid(),
                        portalImpact.getPublishReason()));

        // Counts every message received, including duplicates that were skipped.
        return messages.size();
    }

    /**
     * Passes indexed objects of type interface or freeform rule to the design guidance persister;
     * objects of other types in the set are dropped here. Nothing happens while the toggle is off.
     */
    private void recalculateDesignGuidance(Set<TypedUuid> objectsToRecalculateGuidanceFor){
        if (!featureToggleClient.isFeatureEnabled("ae.portals-foundations.unsupported-portal-function")) {
             return;
        }
        ImmutableSet<UuidAndTypeQName> uuidAndTypeQNames = objectsToRecalculateGuidanceFor.stream()
                .filter(typedUuid -> typedUuid.getType().equals(INTERFACE) || typedUuid.getType().equals(FREEFORM_RULE))
                .map(typedUuid -> new UuidAndTypeQName(typedUuid.getType().getQname(), typedUuid.getUuid()))
                .collect(ImmutableSet.toImmutableSet());

        // The result is built as complete from the filtered set; when it reports no affected
        // objects the persister is not called.
        AffectedObjectsResult affectedObjectsResult = AffectedObjectsResult.completeResult(uuidAndTypeQNames);
        if (affectedObjectsResult.getAffectedObjects().isEmpty()) {
            return;
        }
        // Errors are only logged, so a guidance failure does not propagate out of processMessages.
        try {
            designGuidancePersisterConsumer.accept(affectedObjectsResult);
        } catch (Exception e){
            LOGGER.error("Could not recalculate guidance after affected portal calculation", e);
        }
    }

    /**
     * Records one impact per portal to publish. userUuid must be non-null because equals is called
     * on it. The modifier is either the message's own user and timestamp or, for the lookup
     * marker, derived per portal from the changed objects.
     */
    private void populatePortalImpactMap(
            PortalImpactMap portalImpactMap,
            Set<TypedUuid> objectTypedUuids,
            String userUuid,
            Long timestamp,
            Map<String, Long> portalUuidToTargetTagMap,
            boolean isNullPortalUuidToTargetTagMap,
            AffectedPortalsInfo affectedPortalsInfo,
            PublishReason publishReason) {

        // Logging happens before modifiers are resolved and covers only changes in non-portal
        // objects.
        logPortalAutopublishInfo(affectedPortalsInfo);

        Set<String> portalsToPublish = affectedPortalsInfo.getPortalsToPublish();

        // This marker user means the actual modifier & modified at are looked up from the changed objects.
        if (userUuid.equals(AffectedPortalsCalculationMessageToken.SENTINEL_USER_UUID_TO_INDICATE_LOOKUP_NEEDED)) {
            List<TypedUuid> listObjectTypedUuids = new ArrayList<>(objectTypedUuids);
            // One object service call covers all changed objects; objects with no returned data
            // are left out of the map.
            Map<String, ModifierInfo> modifierInfoMap = retrieveModifierInfo(listObjectTypedUuids);
            // For delete messages this set is empty, because deleteAction returns no entries, so
            // each portal falls back to modifier data keyed by its own UUID.
            Set<AffectedPortals> affectedPortals = affectedPortalsInfo.getAffectedPortals();
            for(String portalUuid : portalsToPublish) {
                ModifierInfo modifierInfo = getModifierInfoForIncrementalUpdate(modifierInfoMap, affectedPortals, portalUuid);

                // If neither a changed precedent nor the portal itself has modifier data, the
                // administrator user is paired with the message timestamp.
                if (modifierInfo == null) {
                    writeToDebugLogIfEnabled(() -> "ModifierInfo came back null for portalUuid: " + portalUuid + ". Defaulting to user = SYSTEM_ADMINISTRATOR_USER0");
                    modifierInfo = new ModifierInfo("SYSTEM_ADMINISTRATOR_USER0", timestamp);
                }

                // The precedent is null for portals that no index entry lists, such as a changed
                // portal that is not itself anyone's precedent.
                portalImpactMap.updatePortalImpactModifier(
                        portalUuid,
                        modifierInfo.getModifier(),
                        modifierInfo.getModifiedAt(),
                        isNullPortalUuidToTargetTagMap ? null : portalUuidToTargetTagMap.get(portalUuid),
                        affectedPortalsInfo.getPortalUuidToPrecedentUuid().get(portalUuid),
                        publishReason);
            }
        } else {
            // Without the marker, every portal gets the message's user and timestamp unchanged.
            portalsToPublish.forEach(portalUuid -> {
                portalImpactMap.updatePortalImpactModifier(
                        portalUuid,
                        userUuid,
                        timestamp,
                        isNullPortalUuidToTargetTagMap ? null : portalUuidToTargetTagMap.get(portalUuid),
                        affectedPortalsInfo.getPortalUuidToPrecedentUuid().get(portalUuid),
                        publishReason);
            });
        }
    }

    /**
     * For each portal to publish, scans all affected entries for those that list it, so the cost
     * is portals times entries.
     */
    private void logPortalAutopublishInfo(AffectedPortalsInfo affectedPortalsInfo) {
        for(String portalUuid : affectedPortalsInfo.getPortalsToPublish() ) {
            Set<AffectedPortals> affectedPortals = affectedPortalsInfo
                    .getAffectedPortals()
                    .stream()
                    .filter(affected -> affected.getAffectedPortalUuids().contains(portalUuid))
                    .collect(Collectors.toSet());
            affectedPortals.forEach(affectedPortal -> {
                IaType type = affectedPortal.getDesignObjectIaType();
                String objectUuid = affectedPortal.getDesignObjectUuid();
                if (!PORTAL.equals(type))
                    LOGGER.info(String.format("Portal %s will be auto-published as a result of a change in object of type %s with uuid %s", portalUuid, type.getName(), objectUuid));
            });
        }
    }
    /**
     * Reads modifier and modification time for each object through an administrator-context facade
     * and keys the results by UUID. Objects with no result are skipped, so the map can hold fewer
     * entries than the list; repeated UUIDs simply overwrite the same key.
     */
    public Map<String, ModifierInfo> retrieveModifierInfo(List<TypedUuid> typedUuids) {
        AppianObjectServiceFacade aosFacade = getAosFacade();
        ImmutableMap<String, Dictionary> modifierAosResults = aosFacade.getAll(typedUuids, MODIFIER_AOS_PROPS);
        Map<String, ModifierInfo> modifierInfoMap = new HashMap<>();
        for (TypedUuid typedUuid: typedUuids) {
            Dictionary objectData = modifierAosResults.get(typedUuid.getUuid());
            if (objectData == null) {
                continue;
            }
            // The modification time is converted to a long and the modifier is cast to String;
            // both properties were requested through MODIFIER_AOS_PROPS.
            Long modifiedTs = objectData.getDevariantValue(MODIFIED_AT.getParameterName()).longValue();
            String modifier = (String) objectData.getDevariantObject(MODIFIER.getParameterName());
            ModifierInfo modifierInfo = new ModifierInfo(modifier, modifiedTs);
            modifierInfoMap.put(typedUuid.getUuid(), modifierInfo);
        }
        return modifierInfoMap;
    }
    /**
     * Immutable pair of modifier and modification time. It overrides neither equals nor hashCode,
     * so a set of them keeps every instance even when values match.
     */
    static class ModifierInfo  {
        private final String modifier;
        private final Long modifiedAt;

        public ModifierInfo(String modifier, Long modifiedAt) {
            this.modifier = modifier;
            this.modifiedAt = modifiedAt;
        }

        String getModifier() {
            return modifier;
        }

        Long getModifiedAt() {
            return modifiedAt;
        }
    }

    /**
     * Builds a new facade on each call, with the administrator service context, so objects are
     * read with administrator rights rather than those of the message's user.
     */
    public AppianObjectServiceFacade getAosFacade() {
        final AppianScriptContext adminScriptContext = AppianScriptContextBuilder.init()
                .serviceContext(ServiceContextFactory.getAdministratorServiceContext())
                .build();
        return new AppianObjectServiceFacade(adminScriptContext);
    }

    /**
     * Picks the modifier for one portal from the changed objects whose index entries list it as an
     * affected portal. Returns null when neither those objects nor the portal UUID have an entry
     * in modifierInfoMap.
     */
    private ModifierInfo getModifierInfoForIncrementalUpdate(
            Map<String, ModifierInfo> modifierInfoMap,
            Set<AffectedPortals> affectedPortals,
            String portalUuid) {
        ModifierInfo modifierInfo;
        if (!affectedPortals.isEmpty()) {
            // Changed objects whose entry does not list this portal are ignored for it, even if
            // they came in the same message.
            Set<String> changedPrecedentsOfPortal = affectedPortals.stream()
                    .filter(affectedPortal -> affectedPortal.getAffectedPortalUuids().contains(portalUuid))
                    .map(AffectedPortals::getDesignObjectUuid)
                    .collect(Collectors.toSet());

            Set<ModifierInfo> modifierInfosForEachDesignObject = changedPrecedentsOfPortal.stream()
                    .map(modifierInfoMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // The most recently modified changed precedent with modifier data decides the modifier.
            // For example, precedents modified at 100 and 250 give the modifier of the one at 250.
            // If no such precedent is found, the portal's own UUID is looked up instead.
            modifierInfo = modifierInfosForEachDesignObject.stream()
                    .max(Comparator.comparing(ModifierInfo::getModifiedAt))
                    .orElse(modifierInfoMap.get(portalUuid));
        } else {
            modifierInfo = modifierInfoMap.get(portalUuid);
        }
        return modifierInfo;
    }

    /**
     * Checks the auto-publish toggle on every call, so a change in the toggle takes effect
     * mid-batch. Sender exceptions increment the exception metric and are logged, and the debug
     * line is written only after a send succeeds.
     */
    private void sendPortalPublishingMessage(String portalUuid, String userUuid, Long targetTag, TypedUuid affectedPrecedentTypedUuid, PublishReason publishReason) {
        // If the feature toggle is turned off, exit the method
        boolean isFTEnabled = PortalFeatureTogglesSpringConfig.isPortalsEnabledForAutoPublish(featureToggleClient);

        if (!isFTEnabled) {
            return;
        }

        try {
            portalPublishingMessageSender.sendMessage(portalUuid, userUuid, targetTag, true, affectedPrecedentTypedUuid, publishReason);
            writeToDebugLogIfEnabled(() -> "Sending message to PortalPublishingKafkaTopic with this data: " +
                    "portalUuid = " + portalUuid + ", targetTag = " + targetTag + ", userUuid = " + userUuid);
        } catch (Exception e) {
            AFFECTED_PORTALS_CALCULATION_KAFKA_METRICS_COLLECTOR.incrementAffectedPortalsCalculationExceptions();
            String errorMsg = String.format("Failed to publish portal %s on target tag %s with user %s", portalUuid, targetTag, userUuid);
            LOGGER.error(errorMsg, e);
        }
    }

    /**
     * upsert maps to PRECEDENT_UPSERT and delete to PRECEDENT_DELETE; every other type gives
     * UNKNOWN. processMessages never asks for refreshIndexWithoutPublishing, since that type skips
     * impact recording.
     */
    private static PublishReason getPublishReasonFromAffectedPortalsMessageType(AffectedPortalsMessageType affectedPortalsMessageType) {
        switch(affectedPortalsMessageType) {
            case upsert:
                return PRECEDENT_UPSERT;
            case delete:
                return PRECEDENT_DELETE;
            case refreshIndexWithoutPublishing:
            case pluginDeleteOrUpdate:
                 return PublishReason.UNKNOWN;
            default:
                return PublishReason.UNKNOWN;
        }
    }

    /**
     * Routes upsert and refreshIndexWithoutPublishing to upsertAction and every other type to
     * deleteAction. For pluginDeleteOrUpdate the delete is followed by a nested refresh of the
     * portals found, which re-enters processMessages.
     */
    AffectedPortalsInfo modifyAffectedPortalsIndex(Set<TypedUuid> typedUuidSet, AffectedPortalsMessageType messageType, Set<TypedUuid> objectsToRecalculateGuidanceFor) {
        if (messageType == AffectedPortalsMessageType.upsert || messageType == AffectedPortalsMessageType.refreshIndexWithoutPublishing) {
            return upsertAction(typedUuidSet, objectsToRecalculateGuidanceFor);
        } else {
            AffectedPortalsInfo affectedPortalsInfo = deleteAction(typedUuidSet, objectsToRecalculateGuidanceFor);

            if (messageType == AffectedPortalsMessageType.pluginDeleteOrUpdate) {
                // The nested refresh reindexes these portals from their current precedents without
                // publishing; the outer call still publishes them from the info returned below.
                reconcileAndRepairDiscrepancies(affectedPortalsInfo.getPortalsToPublish());
            }

            return affectedPortalsInfo;
        }
    }

    /**
     * Maps each portal to publish to one index entry object that lists it. Because the first hit
     * is kept, the chosen precedent depends on the iteration order of affectedPortalsSet. Example:
     * entries for interface A listing {P1, P2} and rule B listing {P1}, with {P1} to publish, map
     * P1 to whichever of A and B comes first, and P2 gets no entry.
     */
    private Map<String, TypedUuid> buildPortalUuidToPrecedentMap(Set<AffectedPortals> affectedPortalsSet,
                                                  Set<String> portalsToPublish) {
        Map<String, TypedUuid> portalToPrecedentMap = new LinkedHashMap<>();
        for (AffectedPortals affectedPortals : affectedPortalsSet) {
            Set<String> affectedPortalSet = affectedPortals.getAffectedPortalUuids();
            for (String portalUuid : affectedPortalSet) {
                if (portalsToPublish.contains(portalUuid)) {
                    TypedUuid precedentObjectUUid = affectedPortals.getTypedUuid();
                    // Keep the first precedent found for each portal
                    portalToPrecedentMap.putIfAbsent(portalUuid, precedentObjectUUid);
                }
            }
        }
        return portalToPrecedentMap;
    }

    /**
     * Handles changed or new objects. Portals come from three sources: changed portals themselves,
     * index entries of the changed objects, and the helper's direct-precedent lookup; each is then
     * reindexed. Example: upserting interface I, listed for P1 and P2, while the helper yields P3,
     * reindexes {P1, P2, P3}.
     */
    AffectedPortalsInfo upsertAction(Set<TypedUuid> typedUuidSet, Set<TypedUuid> objectsToRecalculateGuidanceFor){
        Set<String> changedPortalUuids = getPortalUuidsFromTypedUuidSet(typedUuidSet);
        // populate affected portal uuid set from changed object typed uuids
        Set<AffectedPortals> affectedPortalsSet = affectedPortalsSearchService.getAffectedPortalsByDesignObjects(typedUuidSet);
        // Entries are read before reindexing, so the returned entries and precedent map reflect
        // the index as it stood before this message.
        Set<String> affectedPortalUuids = getAffectedPortalUuidsFromAffectedPortals(affectedPortalsSet);


        // get affected portals from changed object typed uuids if changed object (or the object that this object reacts to) is directly in an Interface/IA
        AffectedPortalsInfo affectedPortalsFromNonInterfaceDirectPrecedents = PortalReactionHelpers.getAffectedPortalsInfoFromNonInterfaceDirectPrecedents(typedUuidSet, designObjectSearchService);

        // Both sets are extended in place with the helper's portals and entries.
        affectedPortalUuids.addAll(affectedPortalsFromNonInterfaceDirectPrecedents.getPortalsToPublish());
        affectedPortalsSet.addAll(affectedPortalsFromNonInterfaceDirectPrecedents.getAffectedPortals());

        // Guava's union is an unmodifiable live view of both sets rather than a copy.
        Set<String> affectedPortalUuidsFromObjectUpsert = Sets.union(changedPortalUuids, affectedPortalUuids);

        // An empty union means no index writes and nothing to publish.
        if (!affectedPortalUuidsFromObjectUpsert.isEmpty()) {
            /* update affected portal index with the combined set of portals that were
             * 1) affected as a result of an incremental update
             * and/ or
             * 2) are changed portals as a result of this incremental update
             */

            updateAffectedPortals(affectedPortalUuidsFromObjectUpsert, objectsToRecalculateGuidanceFor);
        }

        //Create map of publishing portals to their precedents uuid
        Map<String, TypedUuid> portalUuidToPrecedentUuid = buildPortalUuidToPrecedentMap(affectedPortalsSet, affectedPortalUuidsFromObjectUpsert);


        // The entries feed the modifier lookup and auto-publish logging in
        // populatePortalImpactMap.
        return new AffectedPortalsInfo(affectedPortalsSet, affectedPortalUuidsFromObjectUpsert, portalUuidToPrecedentUuid);
    }

    // Removes deleted portals and deleted portal precedents from the index
    // Precedents still used by another portal keep their index entry
    AffectedPortalsInfo deleteAction(Set<TypedUuid> typedUuidSet, Set<TypedUuid> objectsToRecalculateGuidanceFor) {
        // Entries are read before any deletion below, because once the deleted objects' entries
        // are gone they are the only record of which portals used those objects.
        Set<AffectedPortals> affectedPortalsSet = affectedPortalsSearchService.getAffectedPortalsByDesignObjects(typedUuidSet);

        Map<Boolean, Set<TypedUuid>> isPortalToTypedUuidMap = typedUuidSet.stream()
                .collect(Collectors.partitioningBy(typedUuid -> typedUuid.getType().equals(PORTAL), toSet()));
        Set<TypedUuid> deletedPortalTypedUuids = isPortalToTypedUuidMap.get(true);

        // Deleted portals are only stripped from other objects' entries; they are not published,
        // since only non-portal deletions fill the set of portals to publish.
        if (!deletedPortalTypedUuids.isEmpty()) {
            // delete portal as affected portal and not as precedent
            removeDeletedPortalsFromAffectedPortals(deletedPortalTypedUuids, objectsToRecalculateGuidanceFor);
        }

        Set<TypedUuid> deletedNonPortalDesignObjectTypedUuids = isPortalToTypedUuidMap.get(false);
        // Deleted objects never get guidance recalculated, even if an earlier message in the batch
        // or the portal removal above queued them.
        objectsToRecalculateGuidanceFor.removeAll(typedUuidSet);

        // Stays this immutable empty set when only portals were deleted, so such a message
        // publishes nothing; the addAll below runs only on the set that replaces it.
        Set<String> affectedPortalUuidsFromObjectDeletion = Collections.emptySet();

        if (!deletedNonPortalDesignObjectTypedUuids.isEmpty()) {
            // Deletes the index entries of the removed non-portal objects outright, whichever
            // portals listed them.
            affectedPortalsSearchService.deleteAffectedPortalsByTypedUuids(deletedNonPortalDesignObjectTypedUuids);
            // Portals that used a deleted object need an incremental update because it is no longer their precedent
            affectedPortalUuidsFromObjectDeletion = getAffectedPortalUuidsFromAffectedPortals(affectedPortalsSet);

            // remove each such portal from index entries of objects that are no longer its precedents
            for (String portalUuid: affectedPortalUuidsFromObjectDeletion) {
                // Precedents are read fresh from design object search, so each portal's entries
                // for objects it no longer uses are pruned.
                Map<TypedUuid, PrecedentInfo> portalPrecedents = PortalReactionHelpers.getInterfaceAndPrecedentsFromIAGivenPortalUuid(portalUuid, designObjectSearchService);
                Set<TypedUuid> precedentTypedUuids = portalPrecedents.keySet();
                deleteAffectedPortalEntries(portalUuid, precedentTypedUuids, objectsToRecalculateGuidanceFor);
            }

            /* get affected portals from changed object typed uuids if changed object (or
             * the object that this object reacts to) is directly in an Interface/IA
             */
            AffectedPortalsInfo affectedPortalsFromNonInterfaceDirectPrecedents = PortalReactionHelpers.getAffectedPortalsInfoFromNonInterfaceDirectPrecedents(typedUuidSet, designObjectSearchService);

            // The helper's portals are added to the ones found in the pre-deletion entries.
            affectedPortalUuidsFromObjectDeletion.addAll(affectedPortalsFromNonInterfaceDirectPrecedents.getPortalsToPublish());
        }

        //Create map of publishing portals to their precedents uuid
        Map<String, TypedUuid> portalUuidToPrecedentUuid = buildPortalUuidToPrecedentMap(affectedPortalsSet, affectedPortalUuidsFromObjectDeletion);

        // Returns no entries, so modifier lookups for delete messages use only each portal's UUID;
        // the precedent map still points at the deleted objects, since it was built from entries
        // read before deletion.
        return new AffectedPortalsInfo(Collections.emptySet(), affectedPortalUuidsFromObjectDeletion, portalUuidToPrecedentUuid);
    }
    /**
     * Strips the deleted portals from every entry that lists them, dropping entries left empty.
     */
    private void removeDeletedPortalsFromAffectedPortals(
            Set<TypedUuid> deletedPortalTypedUuids, Set<TypedUuid> objectsToRecalculate) {
        Set<String> deletedPortalUuids = deletedPortalTypedUuids.stream().map(TypedUuid::getUuid).collect(Collectors.toSet());
        Set<AffectedPortals> affectedPortals = affectedPortalsSearchService.getAffectedPortalsByPortalUuids(deletedPortalUuids);
        deleteAffectedPortalIfNotUsed(affectedPortals, deletedPortalUuids, objectsToRecalculate);
    }

    /**
     * Brings the index in line with each portal's current precedents in three steps: prune entries
     * of objects it no longer uses, add the portal to existing entries of its precedents, and
     * create entries that are missing. Each portal costs several index round trips.
     */
    void updateAffectedPortals(
            Set<String> affectedPortalUuids, Set<TypedUuid> objectsToRecalculate) {
        for (String portalUuid: affectedPortalUuids) {
            Map<TypedUuid, PrecedentInfo> portalPrecedents = PortalReactionHelpers.getInterfaceAndPrecedentsFromIAGivenPortalUuid(portalUuid,designObjectSearchService);

            // The keys are every object the helper reports as a precedent of the portal; the map
            // values are not used here.
            Set<TypedUuid> precedentTypedUuids = portalPrecedents.keySet();

            // remove portal uuid from index entries of objects that are no longer its precedents
            deleteAffectedPortalEntries(portalUuid, precedentTypedUuids, objectsToRecalculate);

            // add portal uuid to precedent's affected portal entry
            Set<AffectedPortals> affectedPortalsByDesignObjects =
                    affectedPortalsSearchService.getAffectedPortalsByDesignObjects(precedentTypedUuids);
            // update precedents' lists of affected portals
            updateAffectedPortalEntries(affectedPortalsByDesignObjects, portalUuid);
            // create affected portal entries for precedents of portal where none exist
            createAffectedPortalEntries(affectedPortalsByDesignObjects, precedentTypedUuids, portalUuid, objectsToRecalculate);

        }
    }

    /**
     * Removes the portal from entries of objects it no longer uses; entries of its current
     * precedents are untouched.
     */
    private void deleteAffectedPortalEntries(
            String portalUuid, Set<TypedUuid> precedentTypedUuids, Set<TypedUuid> objectsToRecalculate) {
        Set<AffectedPortals> affectedPortalsByPortalUuid =
                affectedPortalsSearchService.getAffectedPortalsByPortalUuids(Collections.singleton(portalUuid));
        // entries listing this portal whose object is no longer one of its precedents
        Set<AffectedPortals> outdatedAffectedPortals =
                affectedPortalsByPortalUuid.stream().filter(affectedPortal ->
                        !precedentTypedUuids.contains(affectedPortal.getTypedUuid())
                ).collect(Collectors.toSet());

        deleteAffectedPortalIfNotUsed(outdatedAffectedPortals, Collections.singleton(portalUuid), objectsToRecalculate);
    }

    /**
     * Mutates the given entries in place, then deletes those left with no portals and upserts the
     * rest. Example: removing P1 from an entry for rule R listing {P1, P2} leaves {P2}, which is
     * upserted; an entry listing only {P1} is deleted and its object is queued for guidance
     * recalculation.
     */
    private void deleteAffectedPortalIfNotUsed(Set<AffectedPortals> affectedPortals,Set<String> deletedPortalUuids, Set<TypedUuid> objectsToRecalculate) {
        // delete portal uuid from all precedent's sets of affected portals
        affectedPortals.forEach(affectedPortal -> affectedPortal.removeAffectedPortalUuids(deletedPortalUuids));
        // if set of affected portals for a precedent is now empty, delete index entry for precedent
        Map<Boolean, Set<AffectedPortals>> hasNoAffectedPortalUuidsToAffectedPortalSetMap =
                affectedPortals.stream().collect(Collectors.partitioningBy(affectedPortal -> affectedPortal.getAffectedPortalUuids().isEmpty(), toSet()));
        Set<AffectedPortals> hasNoAffectedPortalUuidsInEntrySet =
                hasNoAffectedPortalUuidsToAffectedPortalSetMap.get(true);
        Set<AffectedPortals> hasAffectedPortalUuidsInEntrySet =
                hasNoAffectedPortalUuidsToAffectedPortalSetMap.get(false);

        if (!hasNoAffectedPortalUuidsInEntrySet.isEmpty()) {
            // delete affected portals entries for precedents that are no longer precedents of any portal in the system
            affectedPortalsSearchService.deleteAffectedPortals(hasNoAffectedPortalUuidsInEntrySet);
            // Objects that lost their entry are queued so their guidance is recalculated at the
            // end of the batch.
            objectsToRecalculate.addAll(hasNoAffectedPortalUuidsInEntrySet.stream().map(AffectedPortals::getTypedUuid).collect(toSet()));
        }
        if (!hasAffectedPortalUuidsInEntrySet.isEmpty()) {
            // update index entries for precedents that are still used by other portals with the deleted portal removed
            affectedPortalsSearchService.upsertAffectedPortals(hasAffectedPortalUuidsInEntrySet);
        }
    }
    /**
     * Adds the portal to every existing entry and upserts them all, including entries that already
     * listed it; empty input writes nothing.
     */
    private void updateAffectedPortalEntries(Set<AffectedPortals> affectedPortalsByDesignObjects, String portalUuid) {
        if (!affectedPortalsByDesignObjects.isEmpty()) {
            // add portalUuid to existing affected portal set
            affectedPortalsByDesignObjects.forEach(affectedPortals -> affectedPortals.addAffectedPortalUuid(portalUuid));
            // upsert affected portals
            affectedPortalsSearchService.upsertAffectedPortals(affectedPortalsByDesignObjects);
        }
    }
    /**
     * Creates an entry listing only this portal for each precedent without one, and queues those
     * objects for guidance recalculation. Example: three precedents with one existing entry yield
     * two new entries.
     */
    private void createAffectedPortalEntries(
            Set<AffectedPortals> affectedPortalsByDesignObjects,
            Set<TypedUuid> precedentTypedUuids,
            String portalUuid, Set<TypedUuid> objectsToRecalculate) {
        // The size check skips the comparison when there are at least as many entries as
        // precedents.
        if (affectedPortalsByDesignObjects.size() < precedentTypedUuids.size()) {
            // retrieves set of precedents of the portal that do not have an existing affected portal entry
            Set<TypedUuid> typedUuidOfExistingAffectedPortals =
                    affectedPortalsByDesignObjects.stream().map(AffectedPortals::getTypedUuid).collect(toSet());
            Set<TypedUuid> precedentsWithoutEntryInAffectedPortals =
                    precedentTypedUuids.stream()
                            .filter(typedUuid -> !typedUuidOfExistingAffectedPortals.contains(typedUuid))
                            .collect(toSet());

            // create new entries in the index
            Set<AffectedPortals> newAffectedPortalsSet =
                    precedentsWithoutEntryInAffectedPortals.stream().map(typedUuid ->
                            new AffectedPortals(typedUuid.getUuid(), typedUuid.getType(), Collections.singleton(portalUuid))
                    ).collect(toSet());
            // All new entries are written in one upsert.
            affectedPortalsSearchService.upsertAffectedPortals(newAffectedPortalsSet);
            objectsToRecalculate.addAll(newAffectedPortalsSet.stream().map(AffectedPortals::getTypedUuid).collect(toSet()));
        }
    }

    /**
     * Keeps only UUIDs of type PORTAL; upsertAction treats these as changed portals.
     */
    private Set<String> getPortalUuidsFromTypedUuidSet(Set<TypedUuid> typedUuidSet) {
        return typedUuidSet.stream().
                filter(typedUuid -> typedUuid.getType().equals(PORTAL)).
                map(TypedUuid::getUuid).
                collect(toSet());
    }

    /**
     * Flattens the portal lists of all entries into one set, so a portal listed by several entries
     * appears once.
     */
    private Set<String> getAffectedPortalUuidsFromAffectedPortals(Set<AffectedPortals> affectedPortals) {
        return affectedPortals.stream().
                map(AffectedPortals::getAffectedPortalUuids).
                flatMap(Collection::stream).
                collect(toSet());
    }

    /**
     * Only logs the count; the dropped messages are neither retried nor inspected here.
     */
    public void onDeadLetteringDataItems(List<AffectedPortalsCalculationMessageToken> dataItems) {
        LOGGER.warn("Affected Portals Calculation Topic: Failed to process messages and is committing "
                + dataItems.size()
                + " messages to unblock the queue");
    }

    public Class<AffectedPortalsCalculationMessageToken> getSupportedMessageType() {
        return AffectedPortalsCalculationMessageToken.class;
    }

    /**
     * Makes the broker hold a fetch until about one burst of updates has arrived or the wait limit
     * passes, so nearby changes tend to land in the same batch and get deduplicated and merged
     * there.
     */
    @Override
    public void overrideConsumerProperties(Properties consumerProperties) {
        // The minimum number of bytes to fetch before processing messages,
        // sized from a typical message times the expected number of sequential updates.
        String typicalPortalUuid = UUID.randomUUID().toString();
        // One portal with one target tag matches the shape of a single-portal upsert.
        Map<String, Long> typicalPortalUuidToTargetTagMap = new HashMap<>();
        typicalPortalUuidToTargetTagMap.put(typicalPortalUuid, 1L);

        AffectedPortalsCalculationMessageToken affectedPortalsCalculationMessageToken = AffectedPortalsCalculationMessageToken
                .fromV1(
                        AffectedPortalsMessageType.upsert,
                        ImmutableSet.of(new TypedUuid(PORTAL, typicalPortalUuid)),
                        UUID.randomUUID().toString(),
                        1L,
                        typicalPortalUuidToTargetTagMap);

        int sizeOfTypicalAffectedPortalsCalculationMessage;
        try {
            // Serializing through the same handler used for the topic measures the real encoded
            // size; a failure stops consumer setup with IllegalStateException.
            sizeOfTypicalAffectedPortalsCalculationMessage = messageHandler.toKafkaMessageValue(affectedPortalsCalculationMessageToken).length;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to compute the size of an Affected Portals Calculation message", e);
        }
        // int times Long times 1.5 is computed as a double, and the int cast truncates it. For
        // example, a 300-byte typical message gives 300 * 3 * 1.5 = 1350 bytes, which covers the
        // expected burst with half again as much headroom.
        String minBytes = String.valueOf((int) (sizeOfTypicalAffectedPortalsCalculationMessage * EXPECTED_NUMBER_OF_SEQUENTIAL_UPDATE_CALLS * 1.5));
        consumerProperties.setProperty("fetch.min.bytes", minBytes);

        // Wait up to MAX_WAIT_TIME_BEFORE_STARTING_TO_PROCESS milliseconds for the min number of bytes to become available before processing.
        consumerProperties.setProperty("fetch.max.wait.ms", String.valueOf(MAX_WAIT_TIME_BEFORE_STARTING_TO_PROCESS));

       // The interface's default implementation runs after the two fetch settings are written.
       KafkaConsumerProcessor.super.overrideConsumerProperties(consumerProperties);
    }

    /**
     * Taking a supplier defers building the message string until debug logging is known to be on.
     */
    private void writeToDebugLogIfEnabled(Supplier<String> messageSupplier) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(messageSupplier.get());
        }
    }

    /**
     * Reindexes the given portals by passing a refreshIndexWithoutPublishing message back through
     * processMessages. That nested call treats each UUID as a changed portal in upsertAction,
     * publishes nothing, and keeps its own guidance set, recalculating guidance for it before
     * returning.
     */
    private void reconcileAndRepairDiscrepancies(
            Set<String> portalUuidsToRecalculate) {
        Set<TypedUuid> portalsWithIndexDiscrepancies = portalUuidsToRecalculate.stream()
                .map(uuid -> new TypedUuid(PORTAL, uuid))
                .collect(Collectors.toSet());

        // With no portals, no nested call is made.
        if (!portalsWithIndexDiscrepancies.isEmpty()) {
            // The administrator user and current time fill the token's fields, and the empty
            // target-tag map is never read, because the refresh type skips
            // populatePortalImpactMap.
            processMessages(ImmutableList.of(
                    AffectedPortalsCalculationMessageToken.fromV1(
                            AffectedPortalsMessageType.refreshIndexWithoutPublishing,
                            portalsWithIndexDiscrepancies,
                            "SYSTEM_ADMINISTRATOR_USER0",
                            currentTimeSupplier.get(),
                            Collections.emptyMap())));
        }
    }
}
