/*
 * Builds the export bundle published for a portal. Its precedents come from the affected-portals
 * cache or from impact analysis, and the whole run is done as admin. Non-plugin precedents become
 * a local id map and are written by an XML zip export driver into a temp zip. Any failed object
 * aborts the export before enabled component plugin artifacts are copied into the zip's plugins/
 * folder. Size metrics are then recorded, and the zip, any export parameters, all precedents and
 * their platform ids are returned together as PortalExportData.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.data.StripDesignObjectForExport;
import com.torneno.ix.xml.XmlZipExportDriver;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectServiceSelectionFacade;
import com.torneno.plugins.ContainerManager;
import com.torneno.portal.persistence.PrecedentInfo;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;
import com.torneno.publicportal.PublicPortalConfiguration;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.system.LabelValue;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

public class PortalExportDataGenerator {

    /**
     * identifies the portal and its precedents
     */
    private final DesignObjectSearchService designObjectSearchService;
    /**
     * resolves the type ids of the precedents
     */
    private final ExtendedDataTypeProvider extendedDataTypeProvider;
    /**
     * builds the selection of objects to export
     */
    private final AppianObjectServiceSelectionFacade appianObjectServiceSelectionFacade;
    /**
     * provides the context for the portal xml zip export driver
     */
    private final ServiceContextProvider serviceContextProvider;
    /**
     * executes export as admin
     */
    private final SecurityEscalator securityEscalator;
    /**
     * Supplies the affected-portals cache that is read only when the export runs for auto publish.
     */
    private final AffectedPortalsSearchService affectedPortalsSearchService;
    /**
     * retrieves the ids available on the platform
     */
    private final PortalPlatformIdRetrieverManager portalPlatformIdRetrieverManager;
    /**
     * Gates copying component plugin artifacts into the zip.
     */
    private final FeatureToggleClient featureToggleClient;
    private final PublicPortalConfiguration publicPortalConfiguration;

    /**
     * Logger name is the fully qualified class name.
     */
    private static final String LOG_NAME = PortalExportDataGenerator.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_NAME);
    /**
     * Folder inside the zip that receives plugin artifacts. The trailing slash lets artifact names
     * be appended directly.
     */
    protected static final String APPLICATION_PLUGIN_DIRECTORY = "plugins/";

    public PortalExportDataGenerator(
            DesignObjectSearchService designObjectSearchService,
            ExtendedDataTypeProvider extendedDataTypeProvider,
            AppianObjectServiceSelectionFacade appianObjectServiceSelectionFacade,
            ServiceContextProvider serviceContextProvider,
            SecurityEscalator securityEscalator,
            AffectedPortalsSearchService affectedPortalsSearchService,
            PortalPlatformIdRetrieverManager portalPlatformIdRetrieverManager,
            FeatureToggleClient featureToggleClient,
            PublicPortalConfiguration publicPortalConfiguration) {
        this.designObjectSearchService = designObjectSearchService;
        this.extendedDataTypeProvider = extendedDataTypeProvider;
        this.appianObjectServiceSelectionFacade = appianObjectServiceSelectionFacade;
        this.serviceContextProvider = serviceContextProvider;
        this.securityEscalator = securityEscalator;
        this.affectedPortalsSearchService = affectedPortalsSearchService;
        this.portalPlatformIdRetrieverManager = portalPlatformIdRetrieverManager;
        this.featureToggleClient = featureToggleClient;
        this.publicPortalConfiguration = publicPortalConfiguration;
    }

    /**
     * Generates a zip file of the portal precedents and returns an instance of the zip file with configuration data
     * (if the export has parameterized properties)
     */
    public PortalExportData generateExportDataFromAffectedPortalsCache(String portalUuid) {
        // Passing true makes runExport read precedents from the affected-portals cache rather than
        // running impact analysis.
        return securityEscalator.runAsAdmin(() -> runExport(portalUuid, true));
    }

    /**
     * Same export as the cache-based variant, but precedents are computed through impact analysis.
     * It is still run as admin.
     */
    public PortalExportData generateExportDataFromIA(String portalUuid) {
        return securityEscalator.runAsAdmin(() -> runExport(portalUuid, false));
    }

    /**
     * The try-with-resources closes the tracing span on every exit, including exceptions thrown
     * while building the zip.
     */
    private PortalExportData runExport(String portalUuid, boolean forAutoPublish) {
        try (CloseableSpan span = TracingHelper.createCloseableSpan("PortalExportDataGenerator_runExport")) {
            final Map<TypedUuid, PrecedentInfo> allPortalPrecedents;

            if (forAutoPublish) {
                LOG.debug("Gathering portal precedents for export during publish using AffectedPortals");
                allPortalPrecedents = PortalReactionHelpers.getInterfaceAndPrecedentsFromAffectedPortalsCacheGivenPortalUuid(portalUuid,
                        designObjectSearchService, affectedPortalsSearchService);
            } else {
                LOG.debug("Gathering portal precedents for export during publish using Impact Analysis");
                allPortalPrecedents = PortalReactionHelpers.getInterfaceAndPrecedentsFromIAGivenPortalUuid(portalUuid,
                        designObjectSearchService);
            }
            return createApplicationZipFile(allPortalPrecedents, portalUuid);
        }
    }

    /**
     * Any exception in here, including the IllegalStateException for failed objects, is rewrapped
     * as a RuntimeException with a generic message. The original is kept as the cause.
     */
    protected PortalExportData createApplicationZipFile(Map<TypedUuid, PrecedentInfo> allPortalPrecedents, String portalUuid) {

        // Plugin precedents are kept apart from the objects exported through the driver;
        // their artifacts are added to the zip separately.
        try {
            Map<TypedUuid, PrecedentInfo> nonPluginPortalPrecedents = PortalReactionHelpers.getNonPluginPrecedentsFromPortalPrecedents(allPortalPrecedents);

            Map<TypedUuid, PrecedentInfo> componentPluginPrecedents;
            componentPluginPrecedents = PortalReactionHelpers.getComponentPluginPrecedentsFromPortalPrecedents(allPortalPrecedents);
            // Only enabled plugins that have an artifact end up in this set.
            Set<PluginArtifact> pluginArtifacts = getPluginArtifacts(componentPluginPrecedents);

            // retrieves the platform ids for the non-plugin typed uuids
            Map<String, Long> platformIdsMap = portalPlatformIdRetrieverManager.getPlatformIds(nonPluginPortalPrecedents.keySet());

            // Resolves the non-plugin precedents into the local ids the export driver consumes.
            LocalIdMap localIdMap = buildLocalIdMap(nonPluginPortalPrecedents.keySet());
            // The prefix is the portal uuid, a dash and the current date text. The file is not
            // deleted on success, so whoever receives the PortalExportData gets it.
            File zipFile = File.createTempFile(portalUuid + "-" + new Date(), ".zip");
            String path = zipFile.getAbsolutePath();

            ServiceContext serviceContext = serviceContextProvider.get();
            XmlZipExportDriver driver = new PortalXmlZipExportDriver(serviceContext, path);
            // The driver exports only what is queued in its remaining set. Without this step
            // runTransport would write an empty zip.
            driver.getRemaining().addAll(localIdMap);
            driver.runTransport();
            // Tags are set before the failure check, so the span shows the failure count and size
            // even when the export aborts.
            TracingHelper.setTag("numberOfObjectsFailedToExport", driver.getFailed().size());
            // Integer division truncates: a 1,536-byte zip is tagged as 1 KB.
            TracingHelper.setTag("zipFileSizeKB", zipFile.length() / 1024);
            // A single failed object discards the partial zip. The thrown exception is then caught
            // and wrapped below.
            if (!driver.getFailed().isEmpty()) {
                zipFile.delete();
                throw new IllegalStateException("Failed to Export a Portal's precedents, starting from: " + portalUuid + "\n" + driver.getFailedLogString(true));
            }
            // Captured before plugins are added, so the plugin-only size can be derived. For
            // example, 512,000 bytes here and 819,200 after gives (819200 - 512000) / 1024 = 300
            // KB.
            long zipSizeWithoutPlugins = zipFile.length();

            // Needs both the toggle and at least one artifact. Otherwise the zip stays as the
            // driver wrote it and only the total size metric is recorded.
            if (featureToggleClient.isFeatureEnabled("ae.unified-portals.portal-component-plugins") && !pluginArtifacts.isEmpty()) {
                // The same File is returned after being modified in place, so this reassignment
                // keeps the same path.
                zipFile = addPluginPrecedentsToExportZip(zipFile, pluginArtifacts);

                ProductMetricsAggregatedDataCollector.recordData(
                        "portals.publish.sizeKB.portalBundleUsingComponentPlugins",
                        zipFile.length() / 1024);

                ProductMetricsAggregatedDataCollector.recordData(
                        "portals.publish.sizeKB.componentPluginsOnly",
                        (zipFile.length() - zipSizeWithoutPlugins) / 1024);
            }

            // Recorded on every successful path. When plugins were added it equals the
            // portalBundleUsingComponentPlugins value.
            ProductMetricsAggregatedDataCollector.recordData(
                    "portals.publish.sizeKB.portalBundle",
                    zipFile.length() / 1024);

            // Parameters are rendered with the US locale into memory and returned as bytes.
            if (driver.hasExportProperties()) {
                ByteArrayOutputStream paramOutputStream = new ByteArrayOutputStream();
                driver.outputParameters(Locale.US, paramOutputStream, true);

                return new PortalExportData(zipFile, paramOutputStream.toByteArray(),
                        allPortalPrecedents, platformIdsMap);
            } else {
                // A null parameter array means the export has no parameterized properties.
                return new PortalExportData(zipFile, null,
                        allPortalPrecedents, platformIdsMap);
            }
        } catch (Exception e) {
            // Wraps again; plugin copy failures arrive here already wrapped once.
            throw new RuntimeException("Failed to Export a Portal's precedents", e);
        }
    }

    /**
     * Looks each plugin up by the precedent's uuid through the container's plugin accessor. It
     * keeps only plugins that are ENABLED and have a non-null artifact. The HashSet collapses
     * duplicate artifacts.
     */
    private Set<PluginArtifact> getPluginArtifacts(Map<TypedUuid, PrecedentInfo> componentPluginPrecedents) {
        final Set<PluginArtifact> pluginArtifacts = new HashSet<>();
        final PluginAccessor pluginAccessor = ContainerManager.getInstance().getPluginAccessor();
        for (final TypedUuid typedUuid : componentPluginPrecedents.keySet()) {
            Plugin plugin = pluginAccessor.getPlugin(typedUuid.getUuid());
            if (plugin.getPluginState() == PluginState.ENABLED && plugin.getPluginArtifact() != null) {
                pluginArtifacts.add(pluginAccessor.getPlugin(typedUuid.getUuid()).getPluginArtifact());
            }
        }
        return pluginArtifacts;
    }

    /**
     * Opens the existing zip as a zip file system through a jar: URI. The empty environment does
     * not ask for creation, so the zip must already exist, as the driver wrote it. Closing the
     * file system at the end of the try writes the new entries into the same file.
     */
    private File addPluginPrecedentsToExportZip(File fileWithOnlyPortalPrecedents, Set<PluginArtifact> pluginArtifacts) {
        URI uri = URI.create("jar:" + fileWithOnlyPortalPrecedents.toURI());

        try (FileSystem zipFileSystem = FileSystems.newFileSystem(uri, Collections.<String, String>emptyMap())) {
            // Makes sure the plugins/ directory entry exists; repeating it is harmless.
            Files.createDirectories(zipFileSystem.getPath(APPLICATION_PLUGIN_DIRECTORY));

            for (final PluginArtifact pluginArtifact : pluginArtifacts) {
                final Path pluginArtifactPath = pluginArtifact.toFile().toPath();
                // Entries are named after the artifact name. If two artifacts share a name,
                // REPLACE_EXISTING lets the later copy overwrite the earlier one.
                final Path pathInZipFile = zipFileSystem.getPath(APPLICATION_PLUGIN_DIRECTORY + pluginArtifact.getName());
                Files.copy(pluginArtifactPath, pathInZipFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Any I/O error while copying aborts the export.
            throw new RuntimeException("Failed to Export a Component Plugin's precedents", e);
        }

        return fileWithOnlyPortalPrecedents;
    }

    /**
     * Builds a list of label/value records for the selection facade: first ("selection", TRUE),
     * then one ("uuid", {type, uuid}) per precedent. Two precedents give three records; an empty
     * set sends only the selection record. The facade's selection supplies the returned local id
     * map.
     */
    LocalIdMap buildLocalIdMap(Set<TypedUuid> precedents) {
        Type<Record> labelValueType = Type.getType(LabelValue.QNAME);
        Type<Record[]> listOfLabelValueType = labelValueType.listOf();
        List<Record> objectsToExport = new ArrayList<>();
        objectsToExport.add(createLabelValue("selection", Value.TRUE, labelValueType));
        for (TypedUuid typedUuid : precedents) {
            // The IA type is turned into its numeric type id through the data type provider, then
            // narrowed to an int.
            Integer type = typedUuid.getType().getTypeId(extendedDataTypeProvider).intValue();
            String uuid = typedUuid.getUuid();
            String [] indexList = {"type", "uuid"};
            Value [] valList = {Type.INTEGER.valueOf(type), Type.STRING.valueOf(uuid)};
            objectsToExport.add(createLabelValue("uuid", Type.DICTIONARY.valueOf(new Dictionary(indexList, valList)), labelValueType));
        }

        Value value = listOfLabelValueType.valueOf(objectsToExport.toArray(new Record[objectsToExport.size()]));
        AppianObjectSelection selection = appianObjectServiceSelectionFacade.select(value);
        return selection.getLocalIdMap();
    }

    /**
     * The record's fields are ordered label first, then a one-element Variant array wrapping the
     * value.
     */
    private static Record createLabelValue(String label, Value value, Type<Record> labelValueType) {
        return new Record(labelValueType, new Object[] {
                label,
                new Variant[] {
                        new Variant(value)
                }
        });
    }

    /**
     * Driver whose only override makes each haul report its parameterized export properties with
     * sensitive data included. StripDesignObjectForExport.YES is passed along.
     */
    static class PortalXmlZipExportDriver extends XmlZipExportDriver {
        public PortalXmlZipExportDriver(ServiceContext context, String zipFileName) throws FileNotFoundException {
            super(context, zipFileName);
        }

        @Override
        public <H extends Haul<I, U>, I, U> Optional getParameterizedExportPropertiesForHaul(H haul)
                throws AppianException {
            return haul.getParameterizedExportPropertiesWithSensitiveData(StripDesignObjectForExport.YES);
        }
    }
}
