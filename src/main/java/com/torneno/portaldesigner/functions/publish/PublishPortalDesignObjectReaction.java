/*
 * Reaction that starts a manual publish of a portal. It reads the portal object and branding from
 * the first argument's dictionary and stops with an access error map if the current user cannot
 * edit the portal. When the serverless image toggle is on, the publishing manager does the publish
 * and its result is returned. Otherwise a publish message is sent with the next target tag, and
 * that tag is then stored. Each path that does not return early yields a map with a success flag.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.portal.manager.PortalPublishingMessageSender;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.PortalDto;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishPortalDesignObjectReaction implements ContextDependentReactionFunction {
    private static final Logger LOG = LoggerFactory.getLogger(PublishPortalDesignObjectReaction.class);
    private final PortalService portalService;
    private final PublishingErrorTransformerRegistry publishingErrorTransformerRegistry;
    private final PortalPublishingMessageSender portalPublishingMessageSender;
    private final SecurityContextProvider securityContextProvider;
    private final FeatureToggleClient featureToggleClient;
    private final PortalPublishingManager portalPublishingManager;
    /**
     * Key in the argument dictionary holding the portal object.
     */
    static final String PORTAL_OBJECT_PARAM = "portalObject";
    /**
     * Key in the argument dictionary holding the branding dictionary.
     */
    static final String BRANDING_PARAM = "branding";
    /**
     * Key of the boolean in the result map.
     */
    static final String SUCCESS = "success";

    public PublishPortalDesignObjectReaction(
            PortalService portalService,
            PublishingErrorTransformerRegistry publishingErrorTransformerRegistry,
            PortalPublishingMessageSender portalPublishingMessageSender,
            SecurityContextProvider securityContextProvider,
            FeatureToggleClient featureToggleClient,
            PortalPublishingManager portalPublishingManager) {
        this.portalService = portalService;
        this.publishingErrorTransformerRegistry = publishingErrorTransformerRegistry;
        this.portalPublishingMessageSender = portalPublishingMessageSender;
        this.securityContextProvider = securityContextProvider;
        this.featureToggleClient = featureToggleClient;
        this.portalPublishingManager = portalPublishingManager;
    }

    @Override
    public String getKey() {
        return "prtl_publish_publishPortalReaction";
    }

    @Override
    public Value activate(Value[] args, AppianScriptContext context) {
        // args[0] must wrap a dictionary carrying both the portal object and branding entries, or
        // the casts below fail.
        ImmutableDictionary argMap = (ImmutableDictionary) args[0].getValue();
        PortalDto portalDto = new PortalDto(argMap.get(PORTAL_OBJECT_PARAM));
        ImmutableDictionary branding = (ImmutableDictionary) argMap.get(BRANDING_PARAM).getValue();
        // Always present, so the metric block below always runs.
        Optional<String> sourceKey = Optional.of(PortalPublishingManager.MANUAL_PUBLISH_SOURCE_KEY_FOR_METRICS);
        Locale locale = context.getLocale();

        // On denial a metric is logged from the manual source key, publish and success both false,
        // and the user-cannot-edit component. An error map with PRTL_USER_ACCESS is returned
        // instead of the success map.
        if (!portalService.canCurrentUserEditPortal(portalDto.getId())) {
            sourceKey.ifPresent(key -> {
                String publishStatus = PortalReactionHelpers.getPublishStatus(false);
                String successStatus = PortalReactionHelpers.getSuccessStatus(false);
                String metricKey = PortalReactionHelpers.buildMetricsKeyFromComponents(key, publishStatus, successStatus, PortalReactionHelpers.METRIC_COMPONENT_USER_CANNOT_EDIT_PORTAL);
                PortalReactionHelpers.logMetricWithoutValue(metricKey);
            });
            return PortalReactionHelpers.createErrorMapFromErrorCode(false, portalService, publishingErrorTransformerRegistry, portalDto.getUuid(), locale, PublishingError.ErrorType.PUBLISH, null, ErrorCode.PRTL_USER_ACCESS);
        }

        try {
            if (featureToggleClient.isFeatureEnabled("ae.portals-foundations.custom-serverless-sail-image-enabled")) {
                // Asks the manager to copy the target tag into the applied tag, passing the
                // current user's name and MANUAL_PUBLISH. The manager's result is returned as is.
                return portalPublishingManager.publishPortal(portalDto, branding, locale, sourceKey, false,
                        PortalPublishingManager.SENTINEL_VALUE_INDICATING_TO_COPY_TARGET_TAG_INTO_APPLIED_TAG, Optional.empty(),
                        securityContextProvider.get().getName(), null,  PublishReason.MANUAL_PUBLISH);
            } else {
                // The message carries the current target tag plus one before the stored tag is
                // raised by one. For example, a stored tag of 4 sends 5, then stores 5.
                Long targetTag = portalService.getPublishInfoByPortalUuid(portalDto.getUuid()).getTargetTag();
                portalPublishingMessageSender.sendMessage(portalDto.getUuid(), securityContextProvider.get().getUserUuid(),
                        targetTag + 1, false, null, PublishReason.MANUAL_PUBLISH);
                portalService.updatePublishInfo(portalDto.getUuid(), portalPublishInfo -> portalPublishInfo.setTargetTag(
                        portalPublishInfo.getTargetTag() + 1), true);
            }

        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            // These two exceptions are only logged, so execution continues to the success-true
            // result.
            LOG.error("There was an error setting the publishing information in the portal design object reaction", e);
        } catch (Exception e) {
            // Every other exception ends the reaction with success false.
            LOG.error("Failed to send publishing token");
            return Type.MAP.valueOf(ImmutableDictionary.of(SUCCESS, Value.FALSE));
        }

        // Reached after the message path or after a logged privilege or not-found error.
        return Type.MAP.valueOf(ImmutableDictionary.of(SUCCESS, Value.TRUE));
    }


}
