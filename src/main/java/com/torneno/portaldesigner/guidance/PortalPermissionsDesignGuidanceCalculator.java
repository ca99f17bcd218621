/*
 * Reports folders a portal depends on that its service account cannot read.
 * getDesignGuidanceResults finds the service account username and tests each folder precedent
 * through that account's content service. It then reads the failing folders' names as the current
 * user, and getBuildSummary chooses the key and message parameters. When the portal has no service
 * account UUID, every folder precedent counts as invalid and is reported under the
 * no-service-account key. Precedents of other types are ignored.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.designguidance.evaluation.DesignGuidanceResult;
import com.torneno.designguidance.evaluation.DesignGuidanceResultBuilder;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PrecedentInfo;
import com.torneno.rules.DesignGuidanceCalculatorUtils;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalPermissionsDesignGuidanceCalculator implements PortalPrecedentBasedDesignGuidanceCalculator {

    private static final Logger LOG = LoggerFactory.getLogger(PortalPermissionsDesignGuidanceCalculator.class);

    public static final String NO_SERVICE_ACCOUNT_KEY = "sysrule.designGuidance.portal.noServiceAccount";
    public static final String INVALID_PERMISSIONS_KEY = "sysrule.designGuidance.portal.invalidPermissions";
    /**
     * Used only as a text key for the partial-name message, never as a result key, so getKeys
     * leaves it out.
     */
    public static final String PARTIAL_PERMISSIONS_KEY = "sysrule.designGuidance.portal.partialPermissions";
    /**
     * Format key used to wrap each folder name before the names are joined.
     */
    private static final String WRAPPED_COMMA_SEPARATED_LIST_FORMAT = "sysrule.designGuidance.item.quotedCommaSeparated";

    private static final Long PORTAL_DESIGN_GUIDANCE_VERSION = 1L;

    private final ExtendedUserService extendedUserService;
    private final ServiceContextProvider serviceContextProvider;

    public PortalPermissionsDesignGuidanceCalculator(
        ExtendedUserService extendedUserService,
        ServiceContextProvider serviceContextProvider
    ) {
        this.extendedUserService = extendedUserService;
        this.serviceContextProvider = serviceContextProvider;
    }

    @Override
    public List<DesignGuidanceResult> getDesignGuidanceResults(
        Portal portal,
        Map<TypedUuid, PrecedentInfo> precedents
    ) {
        // Null when the portal has no service account UUID; a null username also skips creating
        // the service account's content service.
        String serviceAccountUsername = Strings.isNullOrEmpty(portal.getServiceAccountUuid()) ? null :
            extendedUserService.getUsernameByUuid(portal.getServiceAccountUuid());
        ContentService saContentService =
            serviceAccountUsername == null ? null : getSAContentService(serviceAccountUsername);
        List<String> invalidFolderUuids =
            getInvalidFolderUuids(precedents.keySet(), serviceAccountUsername, saContentService);
        // Names are read as the current user because the service account has just failed to read
        // these folders.
        ContentService userContentService = getUserContentService();
        List<String> invalidFolderNames = getInvalidFolderNames(invalidFolderUuids, userContentService);

        // The count passed is the number of invalid UUIDs, so folders the user also cannot read
        // still count toward the instances even though they go unnamed.
        return getBuildSummary(invalidFolderNames, serviceAccountUsername, invalidFolderUuids.size());
    }

    @Override
    public List<String> getKeys() {
        return ImmutableList.of(INVALID_PERMISSIONS_KEY, NO_SERVICE_ACCOUNT_KEY);
    }

    @Override
    public Long getVersion() {
        return PORTAL_DESIGN_GUIDANCE_VERSION;
    }

    private List<String> getInvalidFolderUuids(
        Set<TypedUuid> precedents,
        String serviceAccountUsername,
        ContentService saContentService
    ) {
        ArrayList<String> invalidFolderUuids = new ArrayList<>();
        for (TypedUuid precedent : precedents) {
            if (IaType.FOLDER == precedent.getType()) {
                // Without a service account there is nothing to test access with, so the folder is
                // marked invalid straight away.
                if (serviceAccountUsername == null) {
                    invalidFolderUuids.add(precedent.getUuid());
                } else {
                    try {
                        // Only a PrivilegeException marks the folder invalid; any other exception
                        // is logged and the folder is not counted.
                        KnowledgeFolder version =
                            (KnowledgeFolder) saContentService.getVersion(
                                precedent.getUuid(),
                                ContentConstants.VERSION_CURRENT
                            );
                    } catch (PrivilegeException e) {
                        invalidFolderUuids.add(precedent.getUuid());
                    } catch (Exception e) {
                        LOG.error(String.valueOf(e));
                    }
                }
            }
        }
        return invalidFolderUuids;
    }

    private List<String> getInvalidFolderNames(List<String> invalidFolderUuids, ContentService userContentService) {
        ArrayList<String> invalidFolderNames = new ArrayList<>();
        for (String uuid : invalidFolderUuids) {
            // A folder the user cannot read is skipped here and lowers the name count;
            // getBuildSummary then falls back to a partial or empty message.
            try {
                KnowledgeFolder result =
                    (KnowledgeFolder) userContentService.getVersion(uuid, ContentConstants.VERSION_CURRENT);
                invalidFolderNames.add(result.getName());
            } catch (PrivilegeException e) {
                // This exception is expected, and handled below
            } catch (Exception e) {
                LOG.error(String.valueOf(e));
            }
        }
        return invalidFolderNames;
    }

    /**
     * With five invalid UUIDs and three readable names, the text lists the three names and "2" for
     * the rest.
     */
    private String[] getListOfPartialFolders(List<String> invalidFolderNames, int sumInstances) {
        Locale locale = serviceContextProvider.get().getLocale();
        String invalidFolders =
            DesignGuidanceCalculatorUtils.joinWrappedItemList(
                invalidFolderNames,
                WRAPPED_COMMA_SEPARATED_LIST_FORMAT,
                locale
            );
        String locations =
            DesignGuidanceCalculatorUtils.getText(
                PARTIAL_PERMISSIONS_KEY,
                locale,
                new Object[] {invalidFolders, String.valueOf((sumInstances - invalidFolderNames.size()))}
            );
        String[] params = { locations };
        return params;
    }

    private List<DesignGuidanceResult> getBuildSummary(
        List<String> invalidFolderNames,
        String serviceAccountUsername,
        int invalidUuidSize
    ) {
        Locale locale = serviceContextProvider.get().getLocale();
        // No invalid folder yields no guidance at all.
        if (invalidUuidSize == 0) {
            return Collections.emptyList();
        } else if (serviceAccountUsername == null) {
            // When every folder has a name, all of them are listed; when none has a name, the
            // parameters are empty; otherwise the partial text is used. Both branches choose alike
            // and differ only in the key.
            if (invalidFolderNames.size() == invalidUuidSize) {
                String invalidFolders =
                    DesignGuidanceCalculatorUtils.joinWrappedItemList(invalidFolderNames, WRAPPED_COMMA_SEPARATED_LIST_FORMAT, locale);
                String[] params = { invalidFolders };
                return buildSummary(NO_SERVICE_ACCOUNT_KEY, invalidUuidSize, params);
            } else if (invalidFolderNames.size() == 0) {
                return buildSummary(NO_SERVICE_ACCOUNT_KEY, invalidUuidSize, new String[] {});
            } else {
                return buildSummary(NO_SERVICE_ACCOUNT_KEY, invalidUuidSize, getListOfPartialFolders(invalidFolderNames, invalidUuidSize));
            }
        } else {
            if (invalidFolderNames.size() == invalidUuidSize) {
                String invalidFolders =
                    DesignGuidanceCalculatorUtils.joinWrappedItemList(invalidFolderNames, WRAPPED_COMMA_SEPARATED_LIST_FORMAT, locale);
                String[] params = { invalidFolders };
                return buildSummary(INVALID_PERMISSIONS_KEY, invalidUuidSize, params);
            } else if (invalidFolderNames.size() == 0) {
                return buildSummary(INVALID_PERMISSIONS_KEY, invalidUuidSize, new String[] {});
            } else {
                return buildSummary(INVALID_PERMISSIONS_KEY, invalidUuidSize, getListOfPartialFolders(invalidFolderNames, invalidUuidSize));
            }
        }
    }

    /**
     * No severity is set on these results, unlike the invalid-function calculator.
     */
    private List<DesignGuidanceResult> buildSummary(String key, int instances, String[] params) {
        return Collections.singletonList(
            DesignGuidanceResultBuilder.builder()
                .setHasGuidance(true)
                .setInstanceCount(instances)
                .setKey(key)
                .setMessageParameters(params)
                .build()
        );
    }

    ContentService getUserContentService() {
        // Content service bound to the calling user's context.
        ServiceContext userServiceContext = serviceContextProvider.get();
        return ServiceLocator.getContentService(userServiceContext);
    }

    ContentService getSAContentService(String serviceAccountUsername) {
        // Content service acting as the service account, built from its username, so reads fail
        // where that account lacks access.
        ServiceContext saServiceContext = ServiceContextFactory.getServiceContext(serviceAccountUsername);
        return ServiceLocator.getContentService(saServiceContext);
    }
}
