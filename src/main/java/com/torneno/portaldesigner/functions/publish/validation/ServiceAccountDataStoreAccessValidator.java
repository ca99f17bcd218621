/*
 * For portals whose exported precedents include data stores, checks that a service account is set
 * and can see each data store. validatePortal gathers the data store precedents and passes them to
 * validateDataStoreAccess. That method first uses PortalValidatorHelper to reject a missing
 * account, then resolves the account's username and queries each store by type and UUID while
 * running as that user. One or more inaccessible stores make the result invalid, with a single
 * error code and one metric.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectSelectionResult;
import com.torneno.object.AppianObjectServiceSelectionFacade;
import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.portaldesigner.functions.publish.PortalExportDataUtils;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.value.PortalDto;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * If the portal has precedent CDS objects, verifies the following:
 * 1. A service account is specified
 * 2. The service account has Can view all and query privileges for each datastore
 */
public class ServiceAccountDataStoreAccessValidator implements PortalValidator{

  private final DataStoreConfigRepository dataStoreConfigRepository;
  private final Type<Record> labelValueType;
  private final ExtendedDataTypeProvider extendedDataTypeProvider;
  private final AppianObjectServiceSelectionFacade appianObjectServiceSelectionFacade;
  private final ExtendedUserService extendedUserService;

  public ServiceAccountDataStoreAccessValidator(
      DataStoreConfigRepository dataStoreConfigRepository,
      Type<Record> labelValueType,
      ExtendedDataTypeProvider extendedDataTypeProvider,
      AppianObjectServiceSelectionFacade appianObjectServiceSelectionFacade,
      ExtendedUserService extendedUserService
  ) {
    this.dataStoreConfigRepository = dataStoreConfigRepository;
    this.labelValueType = labelValueType;
    this.extendedDataTypeProvider = extendedDataTypeProvider;
    this.appianObjectServiceSelectionFacade = appianObjectServiceSelectionFacade;
    this.extendedUserService = extendedUserService;
  }

  @Override
  public PortalValidationResult validatePortal(
      PortalExportData portalExportData,
      PortalDto portalDto,
      boolean isRepublish,
      Optional<String> sourceKeyForMetrics
  ) {
    String serviceAccountUuid = portalDto.getServiceAccountUuid();
    List<TypedUuid> dataStores = PortalExportDataUtils.listPrecedentsOfType(portalExportData, IaType.DATA_STORE);
    // Portals with no data store precedents pass without needing a service account.
    if (!dataStores.isEmpty()) {
      return validateDataStoreAccess(dataStores, serviceAccountUuid, isRepublish, sourceKeyForMetrics);
    }
    return PortalValidationResult.validResult();
  }

  private PortalValidationResult validateDataStoreAccess(
      List<TypedUuid> dataStores, String serviceAccountUuid, boolean isRepublish, Optional<String> sourceKeyForMetrics
  ) {
    // The singular and plural slots get the same code, so the error does not vary with the number
    // of data stores.
    ErrorCode missingServiceAccountError = PortalValidatorHelper.validateServiceAccountSpecified(
        dataStores.size(), serviceAccountUuid, ErrorCode.PRTL_SERVICE_ACCOUNT, ErrorCode.PRTL_SERVICE_ACCOUNT,
        sourceKeyForMetrics ,isRepublish
    );
    if (missingServiceAccountError != null) {
      return PortalValidationResult.invalidResult(missingServiceAccountError);
    }
    String serviceAccount = extendedUserService.getUsernameByUuid(serviceAccountUuid);
    Integer type = dataStores
        .get(0) // We can safely grab the first record, as all datastore references are the same type
        .getType()
        .getTypeId(extendedDataTypeProvider)
        .intValue();

    // The type id and each UUID are wrapped as portable values so they can go into a Dictionary
    // keyed "type" and "uuid", which becomes the selection criterion.
    Value<Integer> typeAsValue = Type.INTEGER.valueOf(type);
    final String[] indexList = { "type", "uuid" };
    List<String> serviceAccountInaccessibleNames = new ArrayList<>();
    // Counts inaccessible stores whose names could not be read, kept separate from the named list.
    int userInaccessibleCount = 0;

    for (TypedUuid typedUuid: dataStores) {
      String dataStoreUuid = typedUuid.getUuid();
      Value<?>[] valList = { typeAsValue, Type.STRING.valueOf(dataStoreUuid) };
      Value<Record> value = labelValueType.valueOf(
          createUuidLabelValue(Type.DICTIONARY.valueOf(new Dictionary(indexList, valList))));
      AtomicBoolean doesNotHaveAccess = new AtomicBoolean(false);

      // The selection runs as the service account, so its permissions decide what comes back. The
      // AtomicBoolean carries the answer out of the lambda, where a plain local variable could not
      // be assigned.
      SpringSecurityContextHelper.runAs(serviceAccount, () -> {
        final AppianObjectSelectionResult selectionResult = appianObjectServiceSelectionFacade.select(value)
            .getAll(new ObjectPropertyName[]{ ObjectPropertyName.UUID, ObjectPropertyName.CAN_VIEW,
                ObjectPropertyName.CAN_VIEW_REPORT });
        // Exactly one returned row counts as access; zero rows, or any other count, marks the
        // store inaccessible.
        doesNotHaveAccess.set(selectionResult.getResultPage().getNumResults() != 1);
      });

      // Datastores the service account cannot access are reported by name when the current user can
      // still read them; otherwise they are only counted
      if (doesNotHaveAccess.get()) {
        try {
          // Any exception while reading the latest version moves the store into the unnamed count
          // rather than ending validation.
          final PersistedDataStoreConfig dataStore = dataStoreConfigRepository.getVersion(dataStoreUuid,
              PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
          serviceAccountInaccessibleNames.add(dataStore.getName());
        } catch (Exception e) {
          userInaccessibleCount++;
        }
      }
    }
    // Named and unnamed failures lead to the same error code without parameters. The metric is
    // logged once per validation, not once per store.
    if(!serviceAccountInaccessibleNames.isEmpty() || userInaccessibleCount > 0) {
      PortalValidatorHelper.logMetricForObjectInaccessibleByServiceAccount(sourceKeyForMetrics, isRepublish);
      return PortalValidationResult.invalidResult(ErrorCode.PRTL_SERVICE_ACCOUNT);
    }
    return PortalValidationResult.validResult();
  }

  /**
   * Wraps the given dictionary in a one-element Variant array under the field "uuid" of the
   * label-value record type, producing the value the selection facade queries with.
   */
  private Record createUuidLabelValue(Value value) {
    return new Record(labelValueType,
        new Object[]{ "uuid", new Variant[]{ new Variant(value)} });
  }
}
