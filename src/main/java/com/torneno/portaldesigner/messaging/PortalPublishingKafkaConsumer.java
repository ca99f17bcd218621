/*
 * Consumes batches of portal publishing messages from a Kafka queue, merges them per portal, and
 * publishes each portal whose earlier publish has finished, timed out or never happened. Messages
 * for portals that PAS still reports in a transient state are either left uncommitted or sent back
 * to the queue. The constructor registers the instance as the queue's processor, and
 * processMessages runs the batch logic as admin in this order: collect per-portal values, load the
 * portals, split them into never published and known to PAS, query PAS, count the uncommitted
 * tail, publish, sleep if needed, resend, and return the commit count. Between batches,
 * portalsThatWerentPublishedFromPreviousRun remembers held-back portals and decides whether the
 * next batch waits before asking PAS. overrideConsumerProperties sizes each fetch from the
 * serialized length of a sample message.
 */
package com.torneno.portaldesigner.messaging;

import static com.torneno.portaldesigner.messaging.metrics.PortalPublishingKafkaMetricsCollector.PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR;

import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.ag.ExtendedUserService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.manager.PortalPublishingMessageSender;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPublishInfo;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalStatus;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.designer.GetBrandingMap;
import com.torneno.portaldesigner.functions.publish.PortalPublishingManager;
import com.torneno.portaldesigner.functions.publish.PortalReactionHelpers;
import com.torneno.portaldesigner.functions.publish.PublishTimeoutHelper;
import com.torneno.portaldesigner.messaging.metrics.PortalPublishingKafkaMetricsCollector;
import com.torneno.portaldesigner.object.PortalDtoConverters;
import com.torneno.portaldesigner.searchserver.PortalPublishingMessageToken;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.publicportal.service.data.PortalInfo;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.cdt.value.PortalDto;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Building an instance subscribes it, because the constructor hands this object to the topic
 * manager as the processor for the publishing topic.
 */
public class PortalPublishingKafkaConsumer implements KafkaConsumerProcessor<PortalPublishingMessageToken> {

  /**
   * Consumer group name passed at registration.
   */
  public static final String PORTAL_PUBLISHING_CONSUMER_GROUP = "PORTAL_PUBLISHING_CONSUMER_GROUP";
  /**
   * Multiplier applied to one sample message's serialized size when fetch.min.bytes is computed;
   * it is package-visible and non-final, so it can be changed before overrideConsumerProperties
   * runs.
   */
  static Long EXPECTED_NUMBER_OF_SEQUENTIAL_PORTAL_PUBLISH_CALLS = 3L;
  /**
   * Written as fetch.max.wait.ms, in milliseconds.
   */
  static Long MAX_WAIT_TIME_BEFORE_STARTING_TO_PUBLISH_PORTAL = 2000L;
  /**
   * Milliseconds that waitToQueryPasForPortals sleeps when a batch holds only portals already held
   * back in an earlier batch.
   */
  private final Long WAIT_TIME_BEFORE_QUERYING_PAS_FOR_PORTALS = 15000L;
  /**
   * Passed, wrapped in an Optional, to every publishPortal call made by startPublish.
   */
  private String PORTALS_AUTOPUBLISH_PREFIX = "portals.autopublish";
  /**
   * Non-final so setLogger can swap it; every debug check reads the current value.
   */
  private Logger logger = LoggerFactory.getLogger(PortalPublishingKafkaConsumer.class);
  private final PortalService portalService;
  private final UserService userService;
  private final PortalPublishingManager publishPortalReaction;
  private final GetBrandingMap getBrandingMap;
  /**
   * Used only to serialize a sample token in overrideConsumerProperties.
   */
  private final PortalPublishingKafkaMessageHandler kafkaMessageHandler;
  private final ExtendedUserService extendedUserService;
  private final SpringSecurityContext springSecurityContext;
  private final PortalAdministrationService portalAdministrationService;
  private final ServiceContextProvider serviceContextProvider;
  private final PortalPublishingMessageSender portalPublishingMessageSender;
  private final PublishingErrorTransformerRegistry publishingErrorTransformerRegistry;
  /**
   * Lets a portal whose PAS status is transient be published anyway once its publish has run past
   * the time limit.
   */
  private final PublishTimeoutHelper publishTimeoutHelper;

  /**
   * Portal UUIDs whose messages were left uncommitted or resent; an entry is removed only after a
   * successful publish. It lives across batches, and a batch whose loaded portals are all in it
   * sleeps before querying PAS.
   */
  Set<String> portalsThatWerentPublishedFromPreviousRun;

  public PortalPublishingKafkaConsumer(PortalService portalService,
                                       UserService userService,
                                       PortalPublishingManager publishPortalReaction,
                                       GetBrandingMap getBrandingMap,
                                       KafkaTopicManager kafkaTopicManager,
                                       PortalPublishingKafkaMessageHandler kafkaMessageHandler,
                                       ExtendedUserService extendedUserService,
                                       SpringSecurityContext springSecurityContext,
                                       PortalAdministrationService portalAdministrationService,
                                       ServiceContextProvider serviceContextProvider,
                                       PortalPublishingMessageSender portalPublishingMessageSender,
                                       PublishingErrorTransformerRegistry publishingErrorTransformerRegistry,
                                       PublishTimeoutHelper publishTimeoutHelper) {
    this.portalService = portalService;
    this.userService = userService;
    this.publishPortalReaction = publishPortalReaction;
    this.getBrandingMap = getBrandingMap;
    this.kafkaMessageHandler = kafkaMessageHandler;
    this.extendedUserService = extendedUserService;
    this.springSecurityContext = springSecurityContext;
    this.portalAdministrationService = portalAdministrationService;
    this.serviceContextProvider = serviceContextProvider;
    this.portalPublishingMessageSender = portalPublishingMessageSender;
    this.publishingErrorTransformerRegistry = publishingErrorTransformerRegistry;
    this.publishTimeoutHelper = publishTimeoutHelper;

    // Registers this instance for the publishing topic under PORTAL_PUBLISHING_CONSUMER_GROUP; the
    // three-second value is supplied as the double 3000.0 milliseconds.
    kafkaTopicManager.registerQueueConsumer(
      PortalPublishingKafkaTopic.PORTAL_PUBLISHING_TOPIC_NAME,
      PortalPublishingKafkaTopic.PORTAL_PUBLISHING_TOPIC_NAME,
      10,
      () -> 100L,
      () -> Double.valueOf(TimeUnit.SECONDS.toMillis(3)),
      PortalPublishingKafkaMetricsCollector.PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR,
      this,
      PORTAL_PUBLISHING_CONSUMER_GROUP
    );
    // Starts empty, so in the first batch every loaded portal counts as new and the 15-second wait
    // is skipped.
    portalsThatWerentPublishedFromPreviousRun = new java.util.HashSet<>();
  }

  @Override
  public int processMessages(List<PortalPublishingMessageToken> messages) {
    // The whole batch, including PAS queries, publishing and resending, runs with admin rights;
    // the returned count is the number of leading messages to commit.
    return springSecurityContext.runAsAdmin(() -> processMessagesInternal(messages));
  }

  /**
   * Processes a batch of polled messages: </br>
   *  1) Keeps, per portal, the latest user, cache flag, precedent and reason, and the highest target tag </br>
   *  2) Splits the portals into never published ones and ones already known to PAS </br>
   *  3) If no portal is new, sleeps before querying PAS for the status of the known portals </br>
   *  4) Publishes the portals that are not in a transient PAS state (or whose publish timed out) and the never published ones </br>
   *  5) Leaves the trailing messages for transient portals uncommitted and resends the messages for the other transient portals </br>
   * @param messages a list of messages polled from the queue
   * @return Number of records that have been processed. Specified records
   *  to ack will be committed to Kafka.
   * @see KafkaConsumerProcessor
   */
  private int processMessagesInternal(List<PortalPublishingMessageToken> messages) {
    PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR.incrementPortalPublishingKafkaConsume(messages.size());
    writeToDebugLogIfEnabled(() -> "processMessages() was called with " + messages.size() + " messages");

    // Per-portal maps keyed by portal UUID. When a batch has several messages for one portal,
    // later messages overwrite the user, cache flag, precedent and reason; for example, two
    // messages for portal A from users u1 then u2 leave u2.
    HashMap<String, String> portalUuidsToUserUuids = new HashMap<>(messages.size());
    HashMap<String, Portal> portalUuidsToPortals = new HashMap<>(messages.size());
    HashMap<String, Long> portalUuidsToTargetTags = new HashMap<>(messages.size());
    HashMap<String, Boolean> portalUuidsToUseCacheExportData = new HashMap<>(messages.size());
    // A BiMap so that PAS results, which are keyed by serverless webapp UUID, can be mapped back
    // to portal UUIDs through inverse(); HashBiMap rejects a second portal with the same webapp
    // UUID by throwing IllegalArgumentException.
    HashBiMap<String, String> portalUuidsToServerlessWebappUuids = HashBiMap.create(messages.size());
    HashMap<String, TypedUuid> portalUuidsToPrecedentTypedUuids = new HashMap<>(messages.size());
    HashMap<String, PublishReason> portalUuidsToPublishReason = new HashMap<>(messages.size());
    // Portals with status NEW, with no webapp UUID, or whose webapp UUID PAS did not return.
    Set<String> neverPublishedPortalUuids = new HashSet<>(messages.size());
    Set<String>  portalUuidsThatCanBeRepublishedNow= new HashSet<>(messages.size());
    Set<String>  portalUuidsThatCannotBeRepublishedNow= new HashSet<>(messages.size());

    for (PortalPublishingMessageToken messageToken : messages) {
      String portalUuid = messageToken.getPortalUuid();
      String userUuid = messageToken.getUserUuid();
      Long targetTag = messageToken.getTargetTag();
      boolean useCacheExportData = messageToken.getUseCacheExportData();
      portalUuidsToUseCacheExportData.put(portalUuid, useCacheExportData);
      portalUuidsToUserUuids.put(portalUuid, userUuid);
      portalUuidsToPrecedentTypedUuids.put(portalUuid, messageToken.getAffectedPrecedentTypedUuid());
      portalUuidsToPublishReason.put(portalUuid, messageToken.getPublishReason());
      if (targetTag != null) {
        Long currentTargetTag = portalUuidsToTargetTags.get(portalUuid);
        // Keeps the largest tag seen: tags 7, 5 and 9 for one portal leave 9. A null tag never
        // replaces an earlier one, and a portal whose tags are all null gets no entry.
        if (currentTargetTag == null || currentTargetTag < targetTag) { // targetTags can arrive out of order
          portalUuidsToTargetTags.put(portalUuid, targetTag);
        }
      }
    }

    // Only does work when debug logging is on.
    logMessageReceivedForDeletedPortals(portalUuidsToUserUuids.keySet());

    boolean areAnyPortalsNew = false;
    // Only portals returned here are classified. A message UUID with no returned portal is neither
    // published nor resent, and its message is still committed.
    List<Portal> portalsToPublish = portalService.getPortalsToPublishFromUuids(portalUuidsToUserUuids.keySet());

    for (Portal portal: portalsToPublish) {
      PortalPublishInfo portalPublishInfo = portal.getPublishInfo();
      String portalUuid = portalPublishInfo.getPortalUuid();
      // if a portal is new, do not wait before querying PAS
      if (!portalsThatWerentPublishedFromPreviousRun.contains(portalUuid)) {
        areAnyPortalsNew = true;
      }
      identifyIfPortalHasBeenPublished(portal, portalUuidsToPortals, neverPublishedPortalUuids, portalUuidsToServerlessWebappUuids);
    }

    // Sleeps only when every loaded portal was held back before and at least one of them has a
    // webapp UUID to check; a batch of only never-published portals skips the wait.
    if (!areAnyPortalsNew && !portalUuidsToServerlessWebappUuids.isEmpty()) {
      // because no new portals are being processed, wait before querying PAS to tell us if these previously published portals are still being published
      waitToQueryPasForPortals();
    }

    // May also add to neverPublishedPortalUuids, for webapp UUIDs that PAS does not return.
    determineWhichPortalsCanBeRepublishedNow(portalUuidsToServerlessWebappUuids, portalUuidsThatCanBeRepublishedNow, portalUuidsThatCannotBeRepublishedNow, neverPublishedPortalUuids);

    writeToDebugLogIfEnabled(() -> "The portals that can be immediately published are: " + (portalUuidsThatCanBeRepublishedNow.isEmpty() ? "NONE" : portalUuidsThatCanBeRepublishedNow));
    writeToDebugLogIfEnabled(() -> "The portals that cannot be published now because they are in a transient PAS state are: " + (portalUuidsThatCannotBeRepublishedNow.isEmpty() ? "NONE" : portalUuidsThatCannotBeRepublishedNow));

    // Also moves the portals behind the uncommitted tail out of
    // portalUuidsThatCannotBeRepublishedNow, so they are not resent below, because their messages
    // stay uncommitted.
    int numMsgsAtBackOfQueueToNotCommit =
        determineWhichMessagesCanBeNotCommitted(
            messages,
            portalUuidsThatCannotBeRepublishedNow,
            portalUuidsToUserUuids,
            portalsThatWerentPublishedFromPreviousRun);
    if (numMsgsAtBackOfQueueToNotCommit > 0) {
      writeToDebugLogIfEnabled(() -> "Not committing the last " + numMsgsAtBackOfQueueToNotCommit +
          (numMsgsAtBackOfQueueToNotCommit == 1 ? " message" : " messages"));
    }

    // Runs before the five-second sleep, so portals that can be published are not delayed by the
    // ones still transient.
    publishPortalsThatCanBePublishedNow(portalUuidsThatCanBeRepublishedNow, neverPublishedPortalUuids, portalUuidsToPortals, portalUuidsToUserUuids, portalUuidsToTargetTags, portalUuidsToUseCacheExportData, portalsThatWerentPublishedFromPreviousRun, portalUuidsToPrecedentTypedUuids, portalUuidsToPublishReason);
      
    // Delays the resend and the return whenever anything is held back or still transient. An
    // interrupt is logged, its flag kept, and processing continues.
    if (numMsgsAtBackOfQueueToNotCommit > 0 || !portalUuidsThatCannotBeRepublishedNow.isEmpty()) {
      try {
        Thread.sleep(5000L);
      } catch (InterruptedException e) {
        PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR.incrementPortalPublishingExceptions();
        logger.info("PortalPublishingKafkaConsumer was interrupted while sleeping. ", e);
        Thread.currentThread().interrupt();
      }
    }

    // Resend portal publishing messages that are received for portals which are transiently published
    resendMessagesIfNecessary(portalUuidsThatCannotBeRepublishedNow, portalUuidsToUserUuids, portalUuidsToTargetTags, portalUuidsToUseCacheExportData, portalsThatWerentPublishedFromPreviousRun, portalUuidsToPrecedentTypedUuids, portalUuidsToPublishReason);

    // For example, 10 messages with the last 2 held back returns 8, and only the first 8 are
    // committed.
    int numMsgsToCommit = messages.size() - numMsgsAtBackOfQueueToNotCommit;
    if (numMsgsToCommit > 0) {
      writeToDebugLogIfEnabled(() -> "Committing " + numMsgsToCommit + " messages");
    }
    return numMsgsToCommit;
  }

  /**
   * Records the portal by UUID and sorts it: status NEW or a null webapp UUID marks it never
   * published; otherwise its webapp UUID is kept in the BiMap for the PAS status check.
   */
  private void identifyIfPortalHasBeenPublished (Portal portal, HashMap<String, Portal> portalUuidsToPortals, Set<String> neverPublishedPortalUuids, BiMap<String, String> portalUuidsToServerlessWebappUuids) {
    PortalPublishInfo portalPublishInfo = portal.getPublishInfo();
    String portalUuid = portalPublishInfo.getPortalUuid();
    String serverlessWebappUuid = portalPublishInfo.getServerlessWebappUuid();
    PortalStatus publishInfoStatus = portalPublishInfo.getStatus();

    portalUuidsToPortals.put(portalUuid, portal);

    if (publishInfoStatus == PortalStatus.NEW || serverlessWebappUuid == null) {
      neverPublishedPortalUuids.add(portalUuid);
    } else {
      portalUuidsToServerlessWebappUuids.put(portalUuid, serverlessWebappUuid);
    }
  }

  /**
   * Logs, in sorted order, the message portal UUIDs missing from the list of all stored portal
   * UUIDs; it returns at once when debug is off, so that list is fetched only for debug logging.
   */
  private void logMessageReceivedForDeletedPortals (Set<String> portalUuidsFromMessages) {
    if (!logger.isDebugEnabled()) {
      return;
    }

    List<String> allPortalUuids = portalService.getAllPortalUuids();

    List<String> deletedPortalUuids = portalUuidsFromMessages.stream().filter(uuid -> !allPortalUuids.contains(uuid)).collect(Collectors.toList());
    if (deletedPortalUuids.size() > 0) {
      logger.debug("PortalPublishingKafkaConsumer attempted to fetch deleted portal(s) with uuid(s): " + deletedPortalUuids.stream().sorted().collect(
          Collectors.toCollection(LinkedHashSet::new)));
    }
  }

  /**
   * Makes a single PAS call for all known webapp UUIDs and does nothing when there are none. Each
   * returned portal goes to the can set when its status is not transient or its publish timed out,
   * and to the cannot set otherwise. Webapp UUIDs PAS does not return are mapped back to portal
   * UUIDs and treated as never published.
   */
  private void determineWhichPortalsCanBeRepublishedNow (
      BiMap<String, String> portalUuidsToServerlessWebappUuids,
      Set<String> portalUuidsThatCanBeRepublishedNow,
      Set<String> portalUuidsThatCannotBeRepublishedNow,
      Set<String> neverPublishedPortalUuids) {
    if (!portalUuidsToServerlessWebappUuids.isEmpty()) {
      Set<String> knownServerlessWebappUuids = new HashSet<>(portalUuidsToServerlessWebappUuids.values());
      List<PortalInfo> portalInfos = portalAdministrationService.getPortals(knownServerlessWebappUuids);
      Set<String> returnedServerlessWebappUuidFromPas = new HashSet<>(Collections.emptySet());

      for (PortalInfo portalInfo : portalInfos) {
        String serverlessWebappUuid = portalInfo.getPortalId();
        returnedServerlessWebappUuidFromPas.add(serverlessWebappUuid);

        // Checked before the transient test, so a transient portal whose publish has exceeded its
        // time limit is published instead of held back.
        boolean didPortalPublishTimeOut = publishTimeoutHelper.isPublishedTimeLimitExceeded(portalInfo.getStatus(), portalInfo.getUpdatedOn(), logger);
        if (didPortalPublishTimeOut) {
          writeToDebugLogIfEnabled(() -> "Portal with uuid " + portalUuidsToServerlessWebappUuids.inverse().get(serverlessWebappUuid) + " removed from the publishing queue because the publish expired.");
        }

        if (!portalInfo.getStatus().isTransient() || didPortalPublishTimeOut) {
          portalUuidsThatCanBeRepublishedNow.add(portalUuidsToServerlessWebappUuids.inverse().get(serverlessWebappUuid));
        } else {
          portalUuidsThatCannotBeRepublishedNow.add(portalUuidsToServerlessWebappUuids.inverse().get(serverlessWebappUuid));
        }
      }

      // if there are some portals which PAS did not fetch, it could be because they were never published
      knownServerlessWebappUuids.removeAll(returnedServerlessWebappUuidFromPas);

      for (String serverlessWebappUuid : knownServerlessWebappUuids) {
        neverPublishedPortalUuids.add(portalUuidsToServerlessWebappUuids.inverse().get(serverlessWebappUuid));
      }
    }
  }

  /**
   * Walks the batch from the last message backward and stops at the first message whose portal is
   * not in the cannot set. Each counted portal is moved from that set into the held-back set, so
   * it is counted only once. For portals [A, B, C] with B and C transient the result is 2. For [A,
   * C, C] with C transient it is 1, because the second C is no longer in the set. An empty cannot
   * set gives 0.
   */
  private int determineWhichMessagesCanBeNotCommitted(
      List<PortalPublishingMessageToken> messages,
      Set<String> portalUuidsThatCannotBeRepublishedNow,
      HashMap<String, String> portalUuidsToUserUuids,
      Set<String> portalsThatWerentPublishedFromPreviousRun) {
    int numMsgsAtBackOfQueueToNotCommit = 0;

    if (!portalUuidsThatCannotBeRepublishedNow.isEmpty()) {
      for (int i = messages.size() - 1; i >= 0; i--) {
        String portalUuid = messages.get(i).getPortalUuid();
        if (!portalUuidsThatCannotBeRepublishedNow.contains(portalUuid)) {
          break;
        }

        numMsgsAtBackOfQueueToNotCommit++;
        portalsThatWerentPublishedFromPreviousRun.add(portalUuid);
        portalUuidsThatCannotBeRepublishedNow.remove(portalUuid);

        writeToDebugLogIfEnabled(() -> "Choosing to not commit message with these contents: portalUuid " + portalUuid + ", userUuid: " + portalUuidsToUserUuids.get(portalUuid));
      }
    }

    return numMsgsAtBackOfQueueToNotCommit;
  }

  /**
   * Publishes the can-set portals first, then the never-published ones, each with the values kept
   * from its latest messages. A success removes the portal from the held-back set. A false result
   * or a RuntimeException is only logged and counted, and that portal's messages are still
   * committed, since only cannot-set portals can form the uncommitted tail.
   */
  private void publishPortalsThatCanBePublishedNow (
      Set<String>  portalUuidsThatCanBeRepublishedNow,
      Set<String> neverPublishedPortalUuids,
      HashMap<String, Portal> portalUuidsToPortals,
      HashMap<String, String> portalUuidsToUserUuids,
      HashMap<String, Long> portalUuidsToTargetTags,
      HashMap<String, Boolean> portalUuidsToUseCacheExportData,
      Set<String> portalsThatWerentPublishedFromPreviousRun,
      HashMap<String, TypedUuid> portalUuidsToPrecedentTypedUuids,
      HashMap<String, PublishReason> portalUuidsToPublishReason) {
    List<String> uuidsToPublish = new ArrayList<>(portalUuidsThatCanBeRepublishedNow);
    uuidsToPublish.addAll(neverPublishedPortalUuids);

    uuidsToPublish
      .forEach(portalUuid -> {
          String userUuid = portalUuidsToUserUuids.get(portalUuid);
          String username = extendedUserService.getUsernameByUuid(userUuid);
          try {
            boolean wasPublishSuccessful = startPublish(portalUuidsToPortals.get(portalUuid), portalUuidsToTargetTags.get(portalUuid),
                portalUuidsToUseCacheExportData.get(portalUuid), username,
                    portalUuidsToPrecedentTypedUuids.get(portalUuid), portalUuidsToPublishReason.get(portalUuid));
            if (wasPublishSuccessful) {
              portalsThatWerentPublishedFromPreviousRun.remove(portalUuid);
              writeToDebugLogIfEnabled(() -> "Successfully published portal with uuid " + portalUuid + " as user with uuid " + userUuid );
            } else {
              writeToDebugLogIfEnabled(() -> "Failed while trying to publish portal with uuid " + portalUuid + " as user with uuid " + userUuid);
            }
          } catch (RuntimeException e) {
            PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR.incrementPortalPublishingExceptions();
            logger.error("RuntimeException during autopublishing while trying to publish portal with uuid " + portalUuid + " as user " + username, e);
          }
      });
  }

  /**
   * Sends one new message for each portal still in the cannot set, that is, each transient portal
   * not covered by the uncommitted tail. The message is built from the latest collected values,
   * and the portal is marked held back so the next batch may wait before querying PAS. A failed
   * send is counted and logged, and the loop moves on to the next portal.
   */
  private void resendMessagesIfNecessary(
      Set<String> portalUuidsThatCannotBeRepublishedNow,
      HashMap<String, String> portalUuidsToUserUuids,
      HashMap<String, Long> portalUuidsToTargetTags,
      HashMap<String, Boolean> portalUuidsToUseCacheValue,
      Set<String> portalsThatWerentPublishedFromPreviousRun,
      HashMap<String, TypedUuid> portalUuidsToPrecedentTypedUuids,
      HashMap<String, PublishReason> portalUuidsToPublishReason) {
    portalUuidsThatCannotBeRepublishedNow
        .forEach(portalUuid -> {
            try {
              String userUuid = portalUuidsToUserUuids.get(portalUuid);
              Long targetTag = portalUuidsToTargetTags.get(portalUuid);
              boolean useCacheExportData = portalUuidsToUseCacheValue.get(portalUuid);
              TypedUuid affectedPrecedentTypedUuid = portalUuidsToPrecedentTypedUuids.get(portalUuid);
              PublishReason publishReason = portalUuidsToPublishReason.get(portalUuid);
              portalPublishingMessageSender.sendMessage(
                  portalUuid, userUuid, targetTag, useCacheExportData, affectedPrecedentTypedUuid, publishReason);
              portalsThatWerentPublishedFromPreviousRun.add(portalUuid);
              writeToDebugLogIfEnabled(() -> "Resending message to the back of the queue with these contents: portalUuid " + portalUuid + ", userUuid: " + userUuid);
            } catch (Exception e) {
              PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR.incrementPortalPublishingExceptions();
              logger.error("In PortalPublishingKafkaConsumer, failed to resend publish message for portal with uuid " + portalUuid, e);
            }
        });
  }

  /**
   * Builds the DTO and branding, then publishes with the autopublish prefix and the locale from
   * the service context. It returns false on a ScriptException while building, on null branding,
   * or when the result's SUCCESS entry is not true, in which case the result's error message is
   * logged. Other runtime exceptions reach the caller.
   */
  boolean startPublish(Portal portal, Long targetTag, boolean useCacheExportData,
                              String userNameForAuditLog, TypedUuid affectedPrecedentTypedUuid, PublishReason publishReason) {
    PortalDto portalDto;
    ImmutableDictionary branding;
    try {
      portalDto = getPortalDto(portal);
      branding = getBrandingMap.getBranding(portalDto);
    } catch (ScriptException e) {
      PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR.incrementPortalPublishingExceptions();
      logger.error("Something went wrong while getting portal information for portal with uuid: " + portal.getUuid(), e);
      return false;
    }
    if (branding != null) {
      // The reaction's return value is unwrapped and cast to a dictionary holding the SUCCESS and
      // ERROR_MESSAGE entries read below.
      ImmutableDictionary publishResult = (ImmutableDictionary) publishPortalReaction.publishPortal(portalDto, branding, serviceContextProvider.get().getLocale(),
              Optional.ofNullable(PORTALS_AUTOPUBLISH_PREFIX), useCacheExportData, targetTag, Optional.empty(), userNameForAuditLog, affectedPrecedentTypedUuid, publishReason).getValue();
      if (!wasRunSuccessful(publishResult)) {
        String errorMessage = (String) publishResult.get(PortalReactionHelpers.ERROR_MESSAGE).getValue();
        logger.error(errorMessage);
        return false;
      }
    } else {
      logger.error("In PortalPublishingKafkaConsumer, branding was null when trying to publish portal " + portal.getUuid());
      return false;
    }

    return true;
  }

  /**
   * Only logs the count; dead-lettered items are not republished or added to the held-back set.
   */
  @Override
  public void onDeadLetteringDataItems(List<PortalPublishingMessageToken> dataItems) {
    logger.warn("Portal Publishing Topic: Kafka failed to process messages and is committing " + dataItems.size() + " messages to unblock the queue");
  }

  @Override
  public Class<PortalPublishingMessageToken> getSupportedMessageType() {
    return PortalPublishingMessageToken.class;
  }

  /**
   * True only when the result's SUCCESS entry equals Value.TRUE.
   */
  boolean wasRunSuccessful(ImmutableDictionary runResult) {
    return runResult.get(PortalReactionHelpers.SUCCESS).equals(Value.TRUE);
  }

  /**
   * Converts using the locale of the current service context.
   */
  PortalDto getPortalDto(Portal portal) {
    return PortalDtoConverters.toDto(portal, userService, serviceContextProvider.get().getLocale(), publishingErrorTransformerRegistry);
  }

  /**
   * Replaces the logger that every method here reads, including writeToDebugLogIfEnabled.
   */
  void setLogger(Logger logger) {
    this.logger = logger;
  }

    
  /**
   * Sizes fetch.min.bytes from one serialized sample token times
   * EXPECTED_NUMBER_OF_SEQUENTIAL_PORTAL_PUBLISH_CALLS times 1.5, and sets fetch.max.wait.ms to
   * MAX_WAIT_TIME_BEFORE_STARTING_TO_PUBLISH_PORTAL, so a fetch returns once enough bytes have
   * arrived or the wait ends.
   */
  @Override
  public void overrideConsumerProperties (Properties consumerProperties) {

    // Override fetch.min.bytes based on the size of the PortalPublishingMessageToken
    PortalPublishingMessageToken portalPublishingMessageToken = PortalPublishingMessageToken.fromV1(
        UUID.randomUUID().toString(),
        UUID.randomUUID().toString(),
        1L,
        true,
        null,
        PublishReason.PRECEDENT_UPSERT);
    int sizeOfTypicalPortalPublishingMessage;

    try {
      sizeOfTypicalPortalPublishingMessage = kafkaMessageHandler.toKafkaMessageValue(portalPublishingMessageToken).length;
    } catch (Exception e) {
      // A serialization failure stops consumer configuration with an IllegalStateException instead
      // of leaving the property unset.
      throw new IllegalStateException("Failed to compute the size of an Publish Portal message", e);
    }

    // The product is computed as a double and truncated by the cast: a 201-byte sample gives 201 *
    // 3 * 1.5 = 904.5, which is set as "904".
    consumerProperties.setProperty("fetch.min.bytes", String.valueOf((int)(sizeOfTypicalPortalPublishingMessage * EXPECTED_NUMBER_OF_SEQUENTIAL_PORTAL_PUBLISH_CALLS * 1.5))); // adding some wiggle room in the calculations
    consumerProperties.setProperty("fetch.max.wait.ms", String.valueOf(MAX_WAIT_TIME_BEFORE_STARTING_TO_PUBLISH_PORTAL));

    // The interface default is applied last, after both overrides.
    KafkaConsumerProcessor.super.overrideConsumerProperties(consumerProperties);
  }

  /**
   * Writes to the debug log only when debug logging is enabled
   *
   * Wrap log statements with this method instead of isDebugEnabled conditionals.
   *
   * @param messageSupplier A supplier that will return the desired message to log
   */
  private void writeToDebugLogIfEnabled(Supplier<String> messageSupplier) {
    // The supplier runs only when debug is enabled, so message strings are not built otherwise.
    if (logger.isDebugEnabled()) {
      logger.debug(messageSupplier.get());
    }
  }

  /**
   * Sleeps 15 seconds before the PAS query. An interrupt is counted and logged, the interrupt flag
   * is restored, and the batch continues straight to the query.
   */
  void waitToQueryPasForPortals() {
    try {
      logger.debug("Sleeping for 15 seconds because no new portals are being processed, thus we can wait before querying the PAS for the status of these portals.");
      Thread.sleep(WAIT_TIME_BEFORE_QUERYING_PAS_FOR_PORTALS);
    } catch (InterruptedException e) {
      PORTAL_PUBLISHING_KAFKA_METRICS_COLLECTOR.incrementPortalPublishingExceptions();
      logger.info("PortalPublishingKafkaConsumer was interrupted while sleeping. ", e);
      Thread.currentThread().interrupt();
    }
  }
}
