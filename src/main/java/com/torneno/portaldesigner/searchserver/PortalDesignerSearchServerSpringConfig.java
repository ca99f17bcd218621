/*
 * Sets up the Spring beans for two search indexes and the services built on them. One index holds
 * affected-portal records keyed by design object uuid. The other holds publish-portal lock records
 * keyed by lock name, with a version property. For each index, a CdtRepo bean is built from the
 * injected ClientManager, and a supplier bean then pairs that repo with a schema; the services
 * receive only the supplier. The interface and expression-rule calculators, the bulk loader, the
 * message sender and the publish observer are layered on those services, together with the Kafka
 * topic manager, portal service and feature toggle client. The lock repo reads a feature toggle
 * while its bean is being created, so whether it uses the external version type is fixed when the
 * context starts.
 */
package com.torneno.portaldesigner.searchserver;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.PersistenceMetadata;
import com.appian.dl.repo.PersistenceMetadataImpl;
import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtEntity;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.cdt.CdtSchema;
import com.appian.dl.repo.es.CdtRepoEsImpl;
import com.appian.dl.repo.es.client.ClientManager;
import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.common.persistence.search.AppianSearchSpringConfig;
import com.torneno.common.persistence.search.SearchServerClientConfiguration;
import com.torneno.common.topology.AppianTopologySpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.ix.spring.IxSpringConfig;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalServiceSpringConfig;
import com.torneno.portaldesigner.ix.PortalPublishIxObserver;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSenderImpl;
import com.torneno.suiteapi.type.Datatype;

import java.util.function.Supplier;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * No bean in this class defines ClientManager, SearchServerClientConfiguration,
 * FeatureToggleClient, KafkaTopicManager or PortalService, so those injected types must be
 * supplied by the imported configurations or elsewhere in the context.
 */
@Configuration
@Import({
    AppianSearchSpringConfig.class,
    AppianTopologySpringConfig.class,
    EngFeatureTogglesSpringConfig.class,
    IxSpringConfig.class,
    KafkaInAeSpringConfig.class,
    PortalServiceSpringConfig.class
})
public class PortalDesignerSearchServerSpringConfig {

  private static final Logger LOG = LoggerFactory.getLogger(PortalDesignerSearchServerSpringConfig.class);

  // Affected portals
  public static final String BEAN_NAME_AFFECTED_PORTALS_CDT_REPO = "affectedPortalsCdtRepo";
  // These public constants are the bean names that @Named lookups match, so changing one of their
  // values renames the bean and breaks any injection point that uses the old value.
  public static final String BEAN_NAME_AFFECTED_PORTALS_CDT_REPO_SUPPLIER = "affectedPortalsCdtRepoSupplier";
  // Index key passed to the repo builder, which identifies the affected-portals index.
  private static final String AFFECTED_PORTALS_INDEX_KEY = "affected-portals";
  // The affected-portals index is built with exactly one shard.
  private static final int AFFECTED_PORTALS_INDEX_NUM_SHARDS = 1;

  // Publish portals lock
  public static final String BEAN_NAME_PUBLISH_PORTALS_LOCK_CDT_REPO = "publishPortalsLockCdtRepo";
  public static final String BEAN_NAME_PUBLISH_PORTALS_LOCK_CDT_REPO_SUPPLIER = "publishPortalsLockCdtRepoSupplier";
  // The lock repo bean reads this toggle key, and it is also registered as a definition by the
  // last bean in this class.
  public static final String PUBLISH_PORTALS_LOCK_EXTERNAL_VERSIONING_ENABLED_FT =
      "ae.databases-and-search.publish-portals-lock-external-versioning.enabled";
  private static final String PUBLISH_PORTALS_LOCK_INDEX_KEY = "publish-portals-lock";
  private static final int PUBLISH_PORTALS_LOCK_NUM_SHARDS = 1;

  // The replica count comes from the search server configuration, while the shard count and
  // version 0 are fixed here; the repo is initialized on start and reindexes asynchronously.
  @Bean(BEAN_NAME_AFFECTED_PORTALS_CDT_REPO)
  CdtRepo affectedPortalsCdtRepo(ClientManager clientManager, SearchServerClientConfiguration ssConfig) {
    int numberOfReplicas = AppianSearchSpringConfig.calculateNumberOfReplicas(ssConfig);
    return CdtRepoEsImpl
        .builder(AFFECTED_PORTALS_INDEX_KEY, clientManager, numberOfReplicas)
        .setNumberOfShards(AFFECTED_PORTALS_INDEX_NUM_SHARDS)
        .initializeOnStart()
        .reindexAsync()
        .setVersion(0)
        .build();
  }

  @Bean(BEAN_NAME_AFFECTED_PORTALS_CDT_REPO_SUPPLIER)
  Supplier<CdtRepo> affectedPortalsCdtRepoSupplier(@Named(BEAN_NAME_AFFECTED_PORTALS_CDT_REPO) CdtRepo repo) {
    // designObjectUuid is set as the id property, so each design object uuid identifies a single
    // affected-portals record.
    Datatype datatype = AffectedPortals.getDatatype();
    PersistenceMetadata md = PersistenceMetadataImpl.builder()
        .idPropertyName(AffectedPortals.Field.designObjectUuid.name())
        .build();

    Entity<Datatype> entity = CdtEntity.entity(datatype, md);
    Schema<Datatype> schema = CdtSchema.builder().addEntities(entity).build();

    // Services get this supplier rather than the repo bean itself, and the schema built above
    // travels with it.
    return AppianSearchSpringConfig.getRobustMasterNotDiscoveredCdtRepoSupplier(repo, schema);
  }

  @Bean
  AffectedPortalsSearchService affectedPortalsService(
      @Named(BEAN_NAME_AFFECTED_PORTALS_CDT_REPO_SUPPLIER) Supplier<CdtRepo> cdtRepoSupplier
  ) {
    // The search service reaches the index only through the supplier.
    return new AffectedPortalsSearchServiceImpl(cdtRepoSupplier);
  }

  @Bean
  AffectedPortalEnvironmentCalculatorForInterfaces affectedPortalEnvironmentCalculatorForInterfaces(
          AffectedPortalsSearchService affectedPortalsSearchService,
          FeatureToggleClient featureToggleClient
  ) {
    // Both calculators share the same search service and toggle client instances.
    return new AffectedPortalEnvironmentCalculatorForInterfaces(affectedPortalsSearchService, featureToggleClient);
  }

  @Bean
  AffectedPortalEnvironmentCalculatorForExpressionRules affectedPortalEnvironmentCalculatorForExpressionRules(
          AffectedPortalsSearchService affectedPortalsSearchService,
          FeatureToggleClient featureToggleClient
  ) {
    return new AffectedPortalEnvironmentCalculatorForExpressionRules(affectedPortalsSearchService, featureToggleClient);
  }

  @Bean(BEAN_NAME_PUBLISH_PORTALS_LOCK_CDT_REPO)
  CdtRepo publishPortalsLock(
    ClientManager clientManager, SearchServerClientConfiguration ssConfig,
    FeatureToggleClient featureToggleClient
  ) {
    // The builder is kept in a variable so the toggle check below can add external versioning
    // before build() is called.
    int numberOfReplicas = AppianSearchSpringConfig.calculateNumberOfReplicas(ssConfig);
    CdtRepoEsImpl.Builder cdtRepoEsImplBuilder = CdtRepoEsImpl
      .builder(PUBLISH_PORTALS_LOCK_INDEX_KEY, clientManager, numberOfReplicas)
      .setNumberOfShards(PUBLISH_PORTALS_LOCK_NUM_SHARDS)
      .initializeOnStart()
      .reindexAsync()
      .setVersion(0);
    // The toggle is read once, while the bean is created; if it changes later, this repo is
    // unaffected until the context is rebuilt.
    if (featureToggleClient.isFeatureEnabled(PUBLISH_PORTALS_LOCK_EXTERNAL_VERSIONING_ENABLED_FT)) {
      LOG.debug("Using Elasticsearch external version type for index {}", PUBLISH_PORTALS_LOCK_INDEX_KEY);
      cdtRepoEsImplBuilder.setUseExternalVersionType(true);
    }
    return cdtRepoEsImplBuilder.build();
  }

  @Bean(BEAN_NAME_PUBLISH_PORTALS_LOCK_CDT_REPO_SUPPLIER)
  Supplier<CdtRepo> publishPortalsLockCdtRepoSupplier(@Named(BEAN_NAME_PUBLISH_PORTALS_LOCK_CDT_REPO) CdtRepo repo) {
    Datatype datatype = PublishPortalLock.getDatatype();
    // The lock name is the id, and the version field is declared as the version property with
    // isGeneratedVersion(false) rather than as a generated version.
    PersistenceMetadata metadata = PersistenceMetadataImpl.builder()
        .idPropertyName(PublishPortalLock.Field.lockName.name())
        .versionPropertyName(PublishPortalLock.Field.version.name())
        .isGeneratedVersion(false)
        .build();
    Entity<Datatype> entity = CdtEntity.entity(datatype, metadata);
    // The token record type and its list type are added to the schema next to the lock entity;
    // both come from the same DatatypeBuilder call in PortalPublishingMessageToken, so they are
    // added as a pair.
    Schema<Datatype> schema = CdtSchema.builder().addEntities(entity)
        .addTypes(PortalPublishingMessageToken.getDatatype(), PortalPublishingMessageToken.getListDatatype())
        .build();
    return AppianSearchSpringConfig.getRobustMasterNotDiscoveredCdtRepoSupplier(repo, schema);
  }

  @Bean
  PublishPortalsLockService publishPortalsLockService(
      @Named(BEAN_NAME_PUBLISH_PORTALS_LOCK_CDT_REPO_SUPPLIER) Supplier<CdtRepo> cdtRepoSupplier) {
    // The lock service is given its logger explicitly instead of creating one.
    return new PublishPortalsLockService(cdtRepoSupplier, LoggerFactory.getLogger(PublishPortalsLockService.class));
  }

  @Bean
  AffectedPortalsCalculationMessageSenderImpl affectedPortalsCalculationMessageSenderImpl(
      KafkaTopicManager topicManager,
      PortalService portalService
  ) {
       // The clock is passed as a lambda over System.currentTimeMillis, so the sender reads the
       // current time through that function.
       return new AffectedPortalsCalculationMessageSenderImpl(
           topicManager, () -> System.currentTimeMillis(), portalService);
  }

  @Bean
  AffectedPortalsBulkLoader affectedPortalsBulkLoader(
      AffectedPortalsSearchService affectedPortalsSearchService,
      PortalService portalService,
      AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender,
      KafkaTopicManager topicManager,
      FeatureToggleClient featureToggleClient) {
    // The loader is built from the search service, the portal service, the toggle client, the
    // topic manager and its own logger.
    return new AffectedPortalsBulkLoader(
        affectedPortalsSearchService,
        portalService,
        featureToggleClient,
        topicManager,
        LoggerFactory.getLogger(AffectedPortalsBulkLoader.class));
  }

  @Bean
  PortalPublishIxObserver portalPublishIxObserver(PublishPortalsLockService lockService) {
    // The publish observer is built on the same lock service bean that the rest of the context
    // uses.
    return new PortalPublishIxObserver(lockService);
  }

  @Bean
  public FeatureToggleDefinition publishPortalsLockExternalVersioningEnabledFeatureToggle() {
    // Registers a definition for the toggle read in publishPortalsLock, using its constant key and
    // the flag true.
    return new FeatureToggleDefinition(PUBLISH_PORTALS_LOCK_EXTERNAL_VERSIONING_ENABLED_FT, true);
  }
}
