package com.torneno.portaldesigner.guidance;

import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.designguidance.entities.RecommendationSeverity;
import com.torneno.designguidance.evaluation.DesignGuidanceCalculator;
import com.torneno.designguidance.evaluation.DesignGuidanceResult;
import com.torneno.designguidance.evaluation.DesignGuidanceResultBuilder;
import com.torneno.designguidance.evaluation.DesignGuidanceResultSummary;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectPrecedents;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPage;
import com.torneno.publicportal.constants.PortalConstants;
import com.torneno.rules.DesignGuidanceCalculatorUtils;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.external.config.DataStoreConfigNotFoundException;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports data stores reached from a portal's interfaces whose connected system can't be loaded.
 * Data stores with a record type on their path are not reported.
 */
public class PortalDataStoreGuidanceCalculator implements DesignGuidanceCalculator<Portal> {

  private static final Logger LOG = LoggerFactory.getLogger(PortalDataStoreGuidanceCalculator.class);

  public static final String INVALID_DSE_KEY = "sysrule.designGuidance.portal.invalidDataStoreEntity";
  public static final String PARTIAL_PERMISSIONS_KEY = "sysrule.designGuidance.portal.invalidDataStoreEntity.partialPermissions";
  private final Long version = 1L;
  private DesignObjectSearchService designObjectSearchService;
  private DataStoreConfigRepository dataStoreConfigRepository;
  private ConnectedSystemService connectedSystemService;
  private ServiceContextProvider serviceContextProvider;
  private FeatureToggleClient featureToggleClient;
  private AppianObjectService appianObjectService;
  private ExtendedDataTypeProvider extendedDataTypeProvider;

  public PortalDataStoreGuidanceCalculator(DesignObjectSearchService designObjectSearchService, DataStoreConfigRepository dataStoreConfigRepository,
      ConnectedSystemService connectedSystemService, ServiceContextProvider serviceContextProvider, FeatureToggleClient featureToggleClient, AppianObjectService appianObjectService, ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.designObjectSearchService = designObjectSearchService;
    this.dataStoreConfigRepository = dataStoreConfigRepository;
    this.connectedSystemService = connectedSystemService;
    this.serviceContextProvider = serviceContextProvider;
    this.featureToggleClient = featureToggleClient;
    this.appianObjectService = appianObjectService;
    this.extendedDataTypeProvider = extendedDataTypeProvider;
  }

  @Override
  public DesignGuidanceResultSummary getDesignGuidance(Portal portal) {

    // Get all interface UUIDs from the portal
    List<String> interfaceUuids = Portal.getFlattenedNestedPages(portal.getPages()).map(PortalPage::getObjectUuid).filter(objectUuid -> !Strings.isNullOrEmpty(objectUuid))
        .collect(Collectors.toList());

    // The list is already filtered, and allMatch is true on an empty list, so this returns empty
    // guidance only when no page carries an interface UUID.
    if (interfaceUuids.stream().allMatch(Strings::isNullOrEmpty)) {
      return emptyGuidance();
    }

    // Start of precedents traversal to build precedents tree
    Map<TypedUuid, TypedUuid> precedentsTree = getPrecedentsTreeGivenInterfaceUuid(interfaceUuids, designObjectSearchService);

    // Precedents tree -> search for hanging data store entities -> list of invalid data store entity UUIDs
    List<String> invalidDataStoreUuids = getInvalidDataStores(precedentsTree);
    // No message parameters are built when nothing is invalid, so the locale and permission
    // lookups are skipped.
    if (invalidDataStoreUuids.isEmpty()) {
      return emptyGuidance();
    }

    // For invalid UUIDs, search tree and get applicable paths -> format for displaying path arrows -> add to containers
    String[] locations = formatLocationsString(invalidDataStoreUuids, precedentsTree);

    // Create DG summary to be returned
    List<DesignGuidanceResult> results = Collections.singletonList(
        DesignGuidanceResultBuilder.builder()
            .setKey(INVALID_DSE_KEY)
            .setHasGuidance(true)
            .setRecommendationSeverity(RecommendationSeverity.HIGH)
            .setInstanceCount(invalidDataStoreUuids.size())
            .setMessageParameters(locations)
            .build()
    );
    return DesignGuidanceResultSummary.buildSummary(results);
  }

  private DesignGuidanceResultSummary emptyGuidance() {
    return DesignGuidanceResultSummary.buildSummary(DesignGuidanceResultBuilder.emptyDesignGuidanceResult());
  }

  private List<String> getInvalidDataStores(Map<TypedUuid, TypedUuid> precedentsTree) {
    List<String> invalidDataStoreUuids = new ArrayList<>();

    for (TypedUuid precedent : precedentsTree.keySet()) {
      if (precedent.getType() != IaType.DATA_STORE) {
        continue;
      }

      // Both lookups run as admin, so data stores and connected systems the designer can't see are
      // still checked. The lambda's return value is discarded; only the list additions matter.
      SpringSecurityContextHelper.runAsAdmin(() -> {
        PersistedDataStoreConfig config;
        try {
          config = dataStoreConfigRepository.getVersion(precedent.getUuid(), PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
        } catch (DataStoreConfigNotFoundException e) {
          // A data store whose config can't be found is not reported.
          return null;
        }

        String dataSourceKey = config.getDataSourceKey();
        try {
          return connectedSystemService.getVersion(dataSourceKey, ContentConstants.VERSION_CURRENT);
        } catch (Exception e) {
          // Each data store gets a fresh visited set, because one walk's visited objects must not
          // cut short the next walk.
          if (objectIsNotPrecedentOfRecordType(precedentsTree, precedent, new HashSet<>())) {
            invalidDataStoreUuids.add(precedent.getUuid());
          }
          return null;
        }
      });
    }

    return invalidDataStoreUuids;
  }

  /**
   * Check if the data store is a precedent of any record type
   *
   * @param precedentsTree Precedents tree
   * @param item cursor for backtracking algorithm, initially the invalid data store
   * @param checkedPrecedents the objects that have already been checked are added to this set
   * @return true if record type is NOT found, false otherwise
   */
  private boolean objectIsNotPrecedentOfRecordType(Map<TypedUuid, TypedUuid> precedentsTree, TypedUuid item, Set<TypedUuid> checkedPrecedents) {
    // A null item means the walk went past an interface root without meeting a record type. A
    // repeated item would loop forever, so both count as "no record type found".
    if (item == null || checkedPrecedents.contains(item)) {
      return true;
    }

    if (item.getType() == IaType.RECORD_TYPE) {
      return false;
    }

    checkedPrecedents.add(item);
    // Walks toward the root, because each tree value is the object through which the key was
    // reached.
    return objectIsNotPrecedentOfRecordType(precedentsTree, precedentsTree.get(item), checkedPrecedents);
  }

  /**
   *
   * @param dataStorePath names along the path from a data store to an interface
   * @return dataStoreName (interfaceName > ... > dataStoreName)
   */
  private String getPrecedentPath(List<String> dataStorePath) {
    // For example, ["DS", "Rule", "Page"] becomes "DS (Page > Rule > DS)". The first element names
    // the header and the path is printed in reverse.
    String path = dataStorePath.get(0) + " (";
    for (int i = dataStorePath.size() - 1; i >= 0; i--) {
      path = path.concat(dataStorePath.get(i));
      if (i != 0) {
        path = path.concat(" > ");
      }
    }
    path = path.concat(")");
    return path;
  }

  private String[] formatLocationsString(List<String> invalidUuids, Map<TypedUuid, TypedUuid> precedentsTree) {
    List<List<String>> precedentsPath = precedentsTreeBacktrack(precedentsTree, invalidUuids);
    List<String> paths = precedentsPath.stream().map(this::getPrecedentPath).collect(Collectors.toList());

    // Read before the empty check, so the service context is fetched even when null is returned.
    Locale locale = serviceContextProvider.get().getLocale();

    // If the user can't view any of the invalid data stores, there is no path to show and the
    // message parameters are null.
    if (precedentsPath.size() == 0) {
      return null;
    }

    String invalidNamesStr = DesignGuidanceCalculatorUtils.joinList(paths, "sysrule.designGuidance.twoItems.comma", locale);

    // Scenario #1: No partial permissions
    if (invalidUuids.size() == precedentsPath.size()) {
      return new String[]{invalidNamesStr};
    }

    // Scenario #2: Partial permissions (precedents paths size will be less than the invalidUuids size)
    int inaccessibleDataStores = invalidUuids.size() - precedentsPath.size();
    String locations = DesignGuidanceCalculatorUtils.getText(PARTIAL_PERMISSIONS_KEY, locale, invalidNamesStr, String.valueOf(inaccessibleDataStores));
    return new String[]{locations};
  }

  /**
   * Gets a {@link Map} of objects to their parents for the tree of precedents for the given list of objects.
   *
   * Algorithm performs a breadth-first traversal starting from the given interfaces.
   *
   * Adds only objects not yet in the tree, in order to prevent traversing back-edges.
   *
   * @param interfaceUuids The UUIDs for which we are constructing a precedents tree.
   * @return The precedents tree of {@link TypedUuid}s. The format is {@link HashMap<TypedUuid, TypedUuid>}.
   */
  private static Map<TypedUuid, TypedUuid> getPrecedentsTreeGivenInterfaceUuid(List<String> interfaceUuids, DesignObjectSearchService designObjectSearchService) {
    try (CloseableSpan span = TracingHelper.createCloseableSpan("PortalDataStoreGuidanceCalculator_getPrecedentsTreeGivenInterfaceUuid")) {
      // Duplicate pages pointing at the same interface become a single root.
      Set<String> uniqueInterfaceUuids = new HashSet<>(interfaceUuids);
      Set<TypedUuid> objectsThatNeedTraversing = uniqueInterfaceUuids
          .stream()
          .map(interfaceUuid -> new TypedUuid(IaType.INTERFACE, interfaceUuid))
          .collect(Collectors.toSet());

      // Roots are typed as interfaces; every other node's type comes from the search results.
      return getPrecedentsTree(objectsThatNeedTraversing, designObjectSearchService);
    }
  }

  /**
   * Private method handling traversal of the precedents tree level by level
   */
  private static Map<TypedUuid, TypedUuid> getPrecedentsTree(Set<TypedUuid> objectsThatNeedTraversing, DesignObjectSearchService designObjectSearchService) {
    Map<TypedUuid, TypedUuid> precedentsTree = new HashMap<>();
    Set<TypedUuid> objectsAlreadyTraversed = new HashSet<>();
    // Roots map to null, which is where the parent walks stop.
    objectsThatNeedTraversing.forEach(typedUuid -> precedentsTree.put(typedUuid, null));
    while (!objectsThatNeedTraversing.isEmpty()) {
      Map<TypedUuid, ObjectPrecedents> filteredPrecedentsMap = designObjectSearchService.getPrecedentsFilteredWithIncludedBreadcrumbs(
          objectsThatNeedTraversing,
          PortalConstants.SUPPORTED_PRECEDENT_TYPES,
          PortalConstants.INCLUDED_PRECEDENT_BREADCRUMBS
      );
      // objectsThatNeedTraversing can be a live view that excludes this set, so this must follow
      // the search call. Afterward, that view is empty.
      objectsAlreadyTraversed.addAll(objectsThatNeedTraversing);
      filteredPrecedentsMap.forEach((typedUuid, precedents) -> {
        ImmutableSet<TypedUuid> allTypedUuids = precedents.getAllTypedUuids();
        // The first parent seen is kept, which is from the earliest level, and a root keeps its
        // null parent. Every parent is therefore one level nearer an interface, and walks up the
        // tree always end at a root.
        allTypedUuids.forEach(typedUuid1 -> {
          if (!precedentsTree.containsKey(typedUuid1)) {
            precedentsTree.put(typedUuid1, typedUuid);
          }
        });
      });
      //Recalculate objects that we need to traverse by getting the difference of all precedents
      objectsThatNeedTraversing = Sets.difference(precedentsTree.keySet(), objectsAlreadyTraversed);
    }
    return precedentsTree;
  }

  /**
   * For each data store perform the backtracking algorithm, given its associated precedents tree
   * @param precedentsTree Precedents tree
   * @param invalidDataStoreUuids List of the invalid data store UUIDs
   * @return List of paths; a path is a list of precedents from the data store to the interface UUID
   */
  private List<List<String>> precedentsTreeBacktrack(Map<TypedUuid, TypedUuid> precedentsTree, List<String> invalidDataStoreUuids) {
    List<List<String>> backtrackList = new ArrayList<>();
    List<TypedUuid> dataStoreList = new ArrayList<>();

    // Only perform the traversal for the data stores that the user has permission to
    invalidDataStoreUuids.forEach(uuid -> {
      // This runs without admin rights, so a PrivilegeException leaves the data store out. The
      // data store then shows up only in the inaccessible count.
      if (hasPermissionToDataStore(uuid)) {
        dataStoreList.add(new TypedUuid(IaType.DATA_STORE, uuid));
      }
    });

    dataStoreList.forEach(typedUuid -> {
      List<String> path = new ArrayList<>();
      // Each path starts at the data store and ends at the interface root.
      backtrackList.add(backtrack(path, precedentsTree, typedUuid));
    });
    return backtrackList;
  }

  private List<String> backtrack(List<String> path, Map<TypedUuid, TypedUuid> precedentsTree, TypedUuid item) {
    if (item == null) {
      return path;
    }

    String name = getObjectName(item, extendedDataTypeProvider, appianObjectService);
    // Objects with no result (for example, objects the user can't select) are left out of the
    // path, not shown as blanks.
    if (name != null) {
      path.add(name);
    }

    // Ends at the root's null parent; see the level ordering in getPrecedentsTree.
    return backtrack(path, precedentsTree, precedentsTree.get(item));
  }

  /**
   * Only one result key is produced. PARTIAL_PERMISSIONS_KEY supplies message text inside that
   * result, not a separate result.
   */
  public List<String> getKeys() {
    return Collections.singletonList(INVALID_DSE_KEY);
  }

  public Long getVersion() {
    return version;
  }

  public Long getType() {
    return CoreTypeLong.PORTAL;
  }

  private boolean hasPermissionToDataStore(String uuid) {
    try {
      dataStoreConfigRepository.getVersion(uuid, PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
      return true;
    } catch (PrivilegeException e) {
      return false;
    } catch (Exception e) {
      LOG.error("Could not fetch data store", e);
      return false;
    }
  }

  String getObjectName(TypedUuid item, ExtendedDataTypeProvider extendedDataTypeProvider, AppianObjectService appianObjectService) {
    SelectId selectId = SelectId.buildUuidReference(item.getType().getTypeId(extendedDataTypeProvider), item.getUuid());
    Object[] results = appianObjectService.select(new Select[]{selectId}).getAll(new ObjectPropertyName[]{ObjectPropertyName.NAME}).getResultPage().getResults();
    if (results.length == 0) {
      return null;
    }
    // Only the first result is used, since exactly one UUID was selected.
    Dictionary objectInfo = (Dictionary) results[0];
    return String.valueOf(objectInfo.getValue("name"));
  }
}
