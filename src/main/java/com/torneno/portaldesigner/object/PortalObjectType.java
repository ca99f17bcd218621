/*
 * Exposes portals to the generic design-object framework, covering save, read, delete, and
 * conversion between typed-value DTOs, value-based DTOs and Portal entities. Reads go through
 * PortalDtoConverters and are then rewrapped as the typed-value DTO. Saves go the other way: the
 * typed value is unwrapped into a value-based DTO, and a Portal entity is built from it. Before
 * persisting and logging dependents, a save keeps the stored role map and, when the auto-publish
 * toggle is on, raises the publish target tag. Delete first tries to unpublish a published portal
 * through the administration service, then deletes the entity and maps failures to delete results.
 */
package com.torneno.portaldesigner.object;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PortalDtoConstants;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.designguidance.evaluation.DtoToJavaBeanConverter;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.expr.server.ServerAPI;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.DependentsChangeLogger;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.delete.DeleteResult;
import com.torneno.object.action.read.ObjectReadSupport;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.query.EntityObjectTypeBaseImpl;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.object.type.ObjectType;
import com.torneno.portal.featuretoggle.PortalFeatureTogglesSpringConfig;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPublishInfo;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.publish.UnpublishPortalDesignObjectReaction;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.PortalDto;
import com.torneno.type.refs.PortalRefImpl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The base class receives the portal service, the ref class, the dictionary transformer, the
 * services, and the type-id and qualified-name sets that identify portal objects.
 */
public class PortalObjectType extends EntityObjectTypeBaseImpl
        implements ObjectType<PortalDto>, ObjectReadSupport<PortalDto>, DtoToJavaBeanConverter<Portal> {

    /**
     * This string is also the only entry in the valid object type filters defined below.
     */
    public static final String METRIC_SUBSYSTEM = "portal";

    /**
     * The security support class reads this set too, so both classes report the same portal type
     * id.
     */
    protected static final Set<Long> TYPE_IDS = ImmutableSet.of(CoreTypeLong.PORTAL);

    private static final Set<String> validObjectTypeFilters = ImmutableSet.of(METRIC_SUBSYSTEM);

    protected static final Logger LOG = Logger.getLogger(PortalObjectType.class);

    private final PortalService portalService;
    private final PortalAdministrationService portalAdministrationService;
    private final UnpublishPortalDesignObjectReaction unpublishPortalDesignObjectReaction;
    private final PublishingErrorTransformerRegistry publishingErrorTransformerRegistry;
    private final FeatureToggleClient featureToggleClient;
    private final DependentsChangeLogger dependentsChangeLogger;

    public PortalObjectType(
            PortalService portalService,
            PortalPropertiesToDictionaryTransformer portalPropertiesToDictionaryTransformer,
            TypeService typeService,
            UserService userService,
            PortalAdministrationService portalAdministrationService,
            UnpublishPortalDesignObjectReaction unpublishPortalDesignObjectReaction,
            PublishingErrorTransformerRegistry publishingErrorTransformerRegistry,
            FeatureToggleClient featureToggleClient,
            DependentsChangeLogger dependentsChangeLogger) {
        super(
                portalService,
                ImmutableList.of(PortalRefImpl.class),
                portalPropertiesToDictionaryTransformer,
                typeService,
                userService,
                validObjectTypeFilters,
                Sets.newHashSet(CoreTypeLong.PORTAL),
                Sets.newHashSet(PortalDtoConstants.QNAME),
                ObjectQuerySpringConfig.FILTER_VISITOR_COMMON
        );
        this.portalService = portalService;
        this.portalAdministrationService = portalAdministrationService;
        this.unpublishPortalDesignObjectReaction = unpublishPortalDesignObjectReaction;
        this.publishingErrorTransformerRegistry = publishingErrorTransformerRegistry;
        this.featureToggleClient = featureToggleClient;
        this.dependentsChangeLogger = dependentsChangeLogger;
    }

    /**
     * Converts the typed-value DTO into the value-based DTO through a portable Value and
     * delegates, so both save paths share one implementation.
     */
    @Override
    @SuppressFBWarnings("DE_MIGHT_IGNORE")
    public ObjectSaveResult save(PortalDto portalDto) throws AppianObjectActionException {
        return saveValueBasedDto(new com.torneno.type.cdt.value.PortalDto(
            API.typedValueToValue(portalDto.toTypedValue())
        ));
    }

    /**
     * Builds the entity from the DTO, carries over state from any stored copy, fills in missing
     * UUIDs, then persists. A DTO with no id or an unknown id skips the carry-over step.
     */
    public ObjectSaveResult saveValueBasedDto(com.torneno.type.cdt.value.PortalDto portalDto) throws AppianObjectActionException {
        Portal portal = new Portal(portalDto);

        try {
            Portal portalBeforeUpdate = portalService.get(portal.getId());
            if (portalBeforeUpdate != null) {
                // Keep the role map of the previously saved portal
                portal.setRoleMap(portalBeforeUpdate.getRoleMap());
                // Both the auto-publish toggle and the portal's own shouldPublish flag are needed;
                // for example, a stored target tag of 4 becomes 5 before the portal is saved.
                if (PortalFeatureTogglesSpringConfig.isPortalsEnabledForAutoPublish(featureToggleClient)
                        && portal.getShouldPublish()) {
                    // Increment the target tag of the stored publish info
                    portalService.updatePublishInfo(
                        portalBeforeUpdate.getUuid(), portalPublishInfo -> {
                            portalPublishInfo.setTargetTag(portalPublishInfo.getTargetTag() + 1L);
                        },
                        true
                    );
                }
            }
        } catch (Exception e) {
            // Ignored so that saving goes on, e.g. for a portal that does not exist yet
        }

        // Generate a UUID if none was given
        if (Strings.isNullOrEmpty(portal.getUuid())) {
            // Both null and empty UUIDs count as missing, and each generated value is a random
            // UUID string.
            portal.setUuid(UUID.randomUUID().toString());
        }
        // Generate a version UUID if none was given
        if (Strings.isNullOrEmpty(portal.getVersionUuid())) {
            portal.setVersionUuid(UUID.randomUUID().toString());
        }
        try {
            // The returned id is narrowed with intValue, so the result holds only the low 32 bits
            // of an id beyond int range.
            Long portalId = portalService.createOrUpdate(portal);
            // Dependents are logged only after createOrUpdate succeeds.
            dependentsChangeLogger.logDependents(portal);
            return new ObjectSaveResult(Type.PORTAL.valueOf(portalId.intValue()));
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            throw new AppianObjectActionException(
                    e.getErrorCode(),
                    e,
                    portal.getUuid());
        }
    }

    /**
     * The typed value must hold a Long id. Unpublishing is attempted first and can stop the
     * deletion, but other lookup failures are logged and the entity deletion still runs.
     */
    public DeleteResult delete(TypedValue id) {
        Long longId = (Long) id.getValue();
        String portalUuid = "";
        PortalPublishInfo portalPublishInfo = null;

        try {
            // Unpublish the portal before deleting it
            Portal portal = portalService.get(longId);
            portalUuid = portal.getUuid();
            portalPublishInfo = portal.getPublishInfo();
            String serverlessWebappUuid = portalPublishInfo.getServerlessWebappUuid();
            // Only a portal that is published or republished is sent to the administration service
            // for removal.
            boolean published = portalPublishInfo.isPortalPublishedOrRepublished();
            if (published) {
                try {
                    portalAdministrationService.deletePortal(serverlessWebappUuid);
                } catch (Exception e) {
                    // The deletion only fails if the portal has not already been deleted
                    final boolean isAlreadyDeleted = unpublishPortalDesignObjectReaction.isPortalDeleted(serverlessWebappUuid);
                    if (!isAlreadyDeleted) {
                        LOG.error(
                            "Error during Portal Admin Service delete for Portal UUID: " + portalUuid
                                + " and ServerlessWebappUuid: " + serverlessWebappUuid, e
                        );
                        // The method returns before deleting the entity, so the design object
                        // stays in place while its published webapp still exists. Runtime
                        // exceptions of that family supply their localized message, and other
                        // exceptions get generic text.
                        return DeleteResult.unexpectedException(
                                longId,
                                e instanceof AppianRuntimeException
                                        ? e.getLocalizedMessage()
                                        : "An error occurred during Portal Admin Service delete"
                        );
                    }
                }
            }
        } catch (Exception e) {
            // Failures in this phase, such as a missing portal or a missing publish info, are
            // logged with the UUID read so far, and deletion continues.
            LOG.error("Failed to unpublish portal with design object uuid " + portalUuid + " during design object deletion", e);
        }

        // Entity deletion results are mapped from the two checked failures; any other exception
        // propagates.
        try {
            portalService.delete(longId);
            return DeleteResult.success(longId);
        } catch (ObjectNotFoundException e) {
            return DeleteResult.objectNotFound(longId, e.getMessage());
        } catch (InsufficientPrivilegesException e) {
            return DeleteResult.insufficientPrivileges(longId, e.getMessage());
        }
    }

    @Override
    public PortalDto objectFromTv(TypedValue tv) {
        // Wraps the typed value with the type service to produce the typed-value DTO.
        return new PortalDto(tv, typeService);
    }

    public Collection<Long> getTypeIds() {
        return TYPE_IDS;
    }

    @Override
    public PortalDto read(String uuid) throws AppianObjectActionException {
        // Uses the JVM default locale for the stored error message, then converts the value-based
        // DTO back into a typed value.
        com.torneno.type.cdt.value.PortalDto portalDto = readValueBasedDto(uuid, Locale.getDefault());
        return new PortalDto(ServerAPI.valueToTypedValue(portalDto.toValue()), typeService);
    }

    /**
     * The locale affects only the translated message of the most recent publishing error. Lookup
     * failures become object action exceptions carrying the requested UUID.
     */
    public com.torneno.type.cdt.value.PortalDto readValueBasedDto(String uuid, Locale locale) throws AppianObjectActionException {
        try {
            Portal portal = portalService.getByUuid(uuid);
            return PortalDtoConverters.toDto(
                portal,
                userService,
                locale,
                publishingErrorTransformerRegistry
            );
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            throw new AppianObjectActionException(
                    e.getErrorCode(),
                    e,
                    uuid);
        }
    }

    @Override
    public Portal getBeanFromDto(Value dto) {
        // This is the same conversion as in save, but the entity is only built and never
        // persisted, so it gets no stored role map and no generated UUIDs.
        com.torneno.type.cdt.value.PortalDto portalDto = new com.torneno.type.cdt.value.PortalDto(
            API.typedValueToValue(dto.toTypedValue())
        );

        return new Portal(portalDto);
    }
}
