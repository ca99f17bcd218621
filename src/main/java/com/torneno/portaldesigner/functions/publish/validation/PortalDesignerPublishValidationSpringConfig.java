/*
 * Spring configuration that builds the portal publish validators as beans. It imports the
 * ConnectedSystemService, DataStores, ObjectQuery, SecurityUser and Ag configurations, which
 * supply the beans these validators take. Most beans pass injected services straight to their
 * constructors. A few add fixed pieces: the LabelValue type, SpringSecurityContextHelper::runAs as
 * a run-as function, a newly constructed AdminSecurityEscalator, and ContainerManager::getInstance
 * as a lazy supplier.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemServiceSpringConfig;
import com.torneno.core.expr.portable.Type;
import com.torneno.object.AppianObjectService;
import com.torneno.object.AppianObjectServiceSelectionFacade;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.plugins.ContainerManager;
import com.torneno.portaldesigner.functions.util.GetPortalPageValidationMap;
import com.torneno.portaldesigner.functions.util.GetServiceAccountDetails;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.security.auth.AdminSecurityEscalator;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.user.SecurityUserSpringConfig;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.spring.DataStoresSpringConfig;
import com.torneno.type.system.LabelValue;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    ConnectedSystemServiceSpringConfig.class,
    DataStoresSpringConfig.class,
    ObjectQuerySpringConfig.class,
    SecurityUserSpringConfig.class,
    AgSpringConfig.class
})
public class PortalDesignerPublishValidationSpringConfig {

    @Bean
    ServiceAccountDataStoreAccessValidator serviceAccountDataStoreAccessValidator(
        DataStoreConfigRepository dataStoreConfigRepository,
        ExtendedDataTypeProvider extendedDataTypeProvider,
        AppianObjectServiceSelectionFacade appianObjectServiceSelectionFacade,
        ExtendedUserService extendedUserService
    ) {
        // The LabelValue type is resolved by its QName once, when the bean is created.
        Type labelValueType = Type.getType(LabelValue.QNAME);
        return new ServiceAccountDataStoreAccessValidator(
            dataStoreConfigRepository,
            labelValueType,
            extendedDataTypeProvider,
            appianObjectServiceSelectionFacade,
            extendedUserService
        );
    }

    @Bean
    ServiceAccountProcessModelAccessValidator serviceAccountProcessModelAccessValidator(
        ProcessDesignService processDesignService,
        ExtendedUserService extendedUserService
    ) {
        // The escalator here is constructed directly, whereas DataSourcesValidator receives an
        // injected SecurityEscalator.
        return new ServiceAccountProcessModelAccessValidator(processDesignService, SpringSecurityContextHelper::runAs, extendedUserService, new AdminSecurityEscalator());
    }

    @Bean
    ServiceAccountRecordTypeAccessValidator serviceAccountRecordTypeAccessValidator(
            ExtendedUserService extendedUserService,
            RecordTypeDefinitionService recordTypeDefinitionService
    ) {
        return new ServiceAccountRecordTypeAccessValidator(SpringSecurityContextHelper::runAs,
                                                           extendedUserService,
                                                           recordTypeDefinitionService);
    }

    @Bean
    ServiceAccountPortalReferenceAccessValidator serviceAccountPortalReferenceAccessValidator() {
        // The validator takes no dependencies.
        return new ServiceAccountPortalReferenceAccessValidator();
    }

    @Bean
    AppSizeValidator appZipValidator(LegacyServiceProvider legacyServiceProvider) {
        // The method reference defers fetching the container manager until a plugin name is
        // resolved during sanitizing.
        return new AppSizeValidator(legacyServiceProvider, ContainerManager::getInstance);
    }

    @Bean
    DataSourcesValidator dataSourcesValidator(
        DataStoreConfigRepository dataStoreConfigRepository,
        SecurityEscalator securityEscalator,
        ConnectedSystemService connectedSystemService,
        LegacyServiceProvider legacyServiceProvider
    ) {
        // The same injected services reach the validator unchanged.
        return new DataSourcesValidator(dataStoreConfigRepository, securityEscalator, connectedSystemService,
                legacyServiceProvider);
    }

    @Bean
    ServiceAccountDocumentAccessValidator serviceAccountDocumentAccessValidator(
        ExtendedUserService extendedUserService,
        AppianObjectService appianObjectService
    ) {
        return new ServiceAccountDocumentAccessValidator(extendedUserService, appianObjectService);
    }

    @Bean
    ActiveServiceAccountValidator activeServiceAccountValidator(
        GetServiceAccountDetails getServiceAccountDetails
    ) {
        return new ActiveServiceAccountValidator(getServiceAccountDetails);
    }

    @Bean
    PortalPageValidator portalPageValidator(
        GetPortalPageValidationMap getPortalPageValidationMap
    ) {
        return new PortalPageValidator(getPortalPageValidationMap);
    }
}
