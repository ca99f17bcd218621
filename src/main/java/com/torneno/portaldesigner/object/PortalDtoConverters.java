/*
 * Builds value-based portal DTOs from persisted portal entities. The portal overload copies the
 * scalar settings, looks up the last editor's username through the user service, converts each
 * page with its own toCdt, and adds a navigation configuration only when navigation is shown. When
 * the portal has publish info, that overload passes the same user service, locale and transformer
 * registry on to the publish-info overload. The publish-info overload reads the stored error JSON,
 * translates its message for the given locale and maps its type onto the portable error enum by
 * name. No state is kept between calls.
 */
package com.torneno.portaldesigner.object;

import com.torneno.core.expr.portable.cdt.PortalPublishingErrorType;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPage;
import com.torneno.portal.persistence.PortalPublishInfo;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingErrorSerializer;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.security.audit.AuditInfo;
import com.torneno.security.user.service.UserService;
import com.torneno.type.cdt.value.NavigationConfiguration;
import com.torneno.type.cdt.value.NavigationLevelRenderOptions;
import com.torneno.type.cdt.value.PortalDto;
import com.torneno.type.cdt.value.PortalPageDto;
import com.torneno.type.cdt.value.PortalPublishInfoDto;
import com.torneno.type.cdt.value.PortalPublishingErrorDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Converts the internal persistence Portal and its publish info to the value-based DTOs.
 */
public final class PortalDtoConverters {
    /**
     * The private constructor keeps this a holder of static helpers that is never instantiated.
     */
    private PortalDtoConverters() {}

    /**
     * The locale and transformer registry matter only when the portal has publish info holding a
     * stored error. Button shape, input shape, button label case and dialog shape are exported as
     * their text, so the portal must supply non-null values for all four.
     */
    public static PortalDto toDto(
        final Portal portal,
        final UserService userService,
        final Locale localeForMostRecentError,
        final PublishingErrorTransformerRegistry publishingErrorTransformerRegistry) {

        final PortalPublishInfo publishInfo = portal.getPublishInfo();
        final PortalDto portalDto = new PortalDto();

        portalDto.setId(portal.getId());
        portalDto.setName(portal.getName());
        portalDto.setDescription(portal.getDescription());
        portalDto.setUuid(portal.getUuid());
        portalDto.setUrlStub(portal.getUrlStub());
        portalDto.setVersionUuid(portal.getVersionUuid());
        portalDto.setButtonShape(portal.getButtonShape().getText());
        portalDto.setInputShape(portal.getInputShape().getText());
        portalDto.setFaviconUuid(portal.getFaviconUuid());
        portalDto.setAccentColor(portal.getAccentColor());
        portalDto.setLoadingBarColor(portal.getLoadingBarColor());
        portalDto.setDisplayName(portal.getDisplayName());
        // Publish info is optional, so a portal without it gets a null publish info rather than an
        // empty DTO.
        portalDto.setPublishInfo(
            publishInfo == null
                ? null
                : toDto(publishInfo, userService, localeForMostRecentError, publishingErrorTransformerRegistry)
        );
        portalDto.setServiceAccountUuid(portal.getServiceAccountUuid());
        portalDto.setShouldPublish(portal.getShouldPublish());
        portalDto.setRecaptchaConnectedSystemUuid(portal.getRecaptchaConnectedSystemUuid());
        portalDto.setPwaIconUuid(portal.getPwaIconUuid());
        portalDto.setPwaShortName(portal.getPwaShortName());
        portalDto.setPwaEnabled(portal.getPwaEnabled());
        portalDto.setShowNavigation(portal.isShowNavigation());
        portalDto.setButtonLabelCase(portal.getButtonLabelCase().getText());
        portalDto.setDialogShape(portal.getDialogShape().getText());

        // Audit fields are copied only when present, so missing audit info or a missing updater
        // leaves the username and timestamp unset. The updater id is cast to Long, so user ids
        // must be Long values.
        if (portal.getAuditInfo() != null) {
            AuditInfo auditInfo = portal.getAuditInfo();
            if (auditInfo.getUpdatedBy() != null) {
                Long updatedByUserId = (Long) auditInfo.getUpdatedBy().getId();
                portalDto.setUpdatedByUsername(userService.getUsernameFromId(updatedByUserId));
            }
            if (auditInfo.getUpdatedTs() != null) {
                portalDto.setUpdatedTs(auditInfo.getUpdatedTs());
            }
        }

        // Pages keep the order in which the entity returns them, and a portal with no pages gets
        // an empty list rather than null.
        List<PortalPageDto> portalPageDtos = new ArrayList<>();
        for (PortalPage page : portal.getPages()) {
            portalPageDtos.add(page.toCdt());
        }
        portalDto.setPages(portalPageDtos);

        // When navigation is hidden, the configuration stays unset even though the portal still
        // stores primary-navigation settings.
        if (portal.isShowNavigation()) {
            portalDto.setNavigationConfiguration(getNavigationConfiguration(portal));
        }

        portalDto.setHostname(portal.getHostname());

        return portalDto;
    }

    /**
     * Only the primary navigation level is filled, using the portal's primary-nav layout, colors,
     * logo, alt text and display-name flag.
     */
    private static NavigationConfiguration getNavigationConfiguration(Portal portal) {
        NavigationLevelRenderOptions primaryNavigationRenderOptions = new NavigationLevelRenderOptions();
        primaryNavigationRenderOptions.setLayoutType(portal.getPrimaryNavLayoutType());
        primaryNavigationRenderOptions.setBackgroundColor(portal.getPrimaryNavBackgroundColor());
        primaryNavigationRenderOptions.setSelectedTabBackgroundColor(
            portal.getPrimaryNavSelectedBackgroundColor());
        primaryNavigationRenderOptions.setLogoUuid(portal.getPrimaryNavLogoUuid());
        primaryNavigationRenderOptions.setLogoAltText(portal.getPrimaryNavLogoAltText());
        primaryNavigationRenderOptions.setShowDisplayName(portal.isPrimaryNavShowDisplayName());

        NavigationConfiguration navigationConfiguration = new NavigationConfiguration();
        navigationConfiguration.setPrimaryNavigationRenderOptions(primaryNavigationRenderOptions);

        return navigationConfiguration;
    }

    /**
     * Unlike the portal overload, this one reads the audit info and its updater without null
     * checks, so each publish info passed here must carry both. Status and publish reason are
     * exported by enum name.
     */
    public static PortalPublishInfoDto toDto(
        final PortalPublishInfo publishInfo,
        final UserService userService,
        final Locale localeForMostRecentError,
        final PublishingErrorTransformerRegistry publishingErrorTransformerRegistry) {

        final PortalPublishInfoDto publishInfoDto = new PortalPublishInfoDto();

        publishInfoDto.setId(publishInfo.getId());
        publishInfoDto.setStatus(publishInfo.getStatus().name());
        publishInfoDto.setLastComputedUrlStub(publishInfo.getLastComputedUrlStub());
        publishInfoDto.setLastFullUrl(publishInfo.getLastFullUrl());
        publishInfoDto.setServerlessWebappUuid(publishInfo.getServerlessWebappUuid());
        publishInfoDto.setTestUuid(publishInfo.getTestUuid());
        publishInfoDto.setTargetTag(publishInfo.getTargetTag());
        publishInfoDto.setAppliedTag(publishInfo.getAppliedTag());

        // With no stored error JSON this is null, and the DTO's most recent error stays unset.
        final PublishingError error = getMostRecentError(publishInfo);
        if (error != null) {
            final PortalPublishingErrorDto publishingErrorDto = new PortalPublishingErrorDto();

            publishingErrorDto.setMessage(
                error.getTranslatedText(
                    localeForMostRecentError,
                    publishingErrorTransformerRegistry
                )
            );

            // The mapping works by constant name, so both enums must use the same names, or
            // valueOf throws IllegalArgumentException.
            publishingErrorDto.setType(PortalPublishingErrorType.valueOf(error.getType().name()));

            publishInfoDto.setMostRecentError(publishingErrorDto);
        }

        publishInfoDto.setVersion(publishInfo.getVersion());

        final AuditInfo auditInfo = publishInfo.getAuditInfo();
        final Long updatedByUserId = (Long) auditInfo.getUpdatedBy().getId();

        publishInfoDto.setUpdatedByUsername(userService.getUsernameFromId(updatedByUserId));
        publishInfoDto.setUpdatedTs(auditInfo.getUpdatedTs());
        publishInfoDto.setAffectedPrecedentUuid(publishInfo.getAffectedPrecedentUuid());
        publishInfoDto.setAffectedPrecedentType(publishInfo.getAffectedPrecedentType());
        // The publish reason is optional, and a null reason leaves the DTO field unset.
        if (publishInfo.getPublishReason() != null) {
            publishInfoDto.setPublishReason(publishInfo.getPublishReason().name());
        }

        return publishInfoDto;
    }

    // Returns null when no error JSON has been stored
    private static PublishingError getMostRecentError(final PortalPublishInfo publishInfo) {
        final String errorJson = publishInfo.getMostRecentErrorJson();
        if (errorJson == null) {
            return null;
        }

        // Each call creates a new serializer, so no parser state is shared between calls.
        PublishingErrorSerializer publishingErrorSerializer = new PublishingErrorSerializer();
        return publishingErrorSerializer.fromJson(errorJson);
    }
}
