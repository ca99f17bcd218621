/*
 * Checks the generated portal zip against a 25 MB limit and, when the limit is exceeded, reports
 * the largest bundled documents and plugins in a form suited to each viewer. validatePortal
 * measures the file, records a size metric, scans the zip entries through
 * findLargestDocumentsOrPlugins and returns a 413 result with a map from entry path to size in MB.
 * sanitizePublishingError later turns that map into a localized list sorted by size. Content
 * entries resolve to document names through ContentService and plugin entries to plugin names
 * through the PluginAccessor. Entries that cannot be resolved are dropped, and an empty map
 * switches to the no-precedents code.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.plugins.ContainerManager;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingError.ErrorType;
import com.torneno.portaldesigner.error.PublishingErrorSanitizer;
import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.cdt.value.PortalDto;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torneno.core.expr.portable.string.Strings.isNullOrEmpty;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidationResult.validResult;
import static com.torneno.rules.DesignGuidanceCalculatorUtils.joinWrappedItemList;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.PAS_RESPONSE_STATUS_413;
import static com.torneno.suiteapi.content.ContentConstants.VERSION_CURRENT;

public class AppSizeValidator implements PublishingErrorSanitizer, PortalValidator {
    public static final String RESOURCE_BUNDLE_NAME = "text.java.com.torneno.core.design-guidance.resources";
    public static final String FILE_NAME_SIZE_RESOURCE_KEY = "sysrule.designGuidance.portal.fileSizes.fileInfo";
    public static final String PLUGIN_NAME_RESOURCE_KEY = "sysrule.designGuidance.portal.fileSizes.componentPluginName";
    public static final String COMMA_SEPARATED_LIST_BASE_KEY = "sysrule.designGuidance.multipleItems.comma";
    /**
     * The check uses a strictly-greater comparison in MB, so a zip of exactly 25 MB (26214400
     * bytes) passes.
     */
    public static final int MAX_ZIP_SIZE_IN_MB = 25;
    private static final Logger LOG = LoggerFactory.getLogger(AppSizeValidator.class);
    /**
     * 1024 * 1024, so every size here is in binary megabytes.
     */
    private static final int BYTES_IN_MB = 1048576;
    /**
     * Caps how many entries go into the error info map.
     */
    private static final int NUMBER_OF_LARGE_ITEMS_TO_DISPLAY = 5;
    /**
     * Only the full 413 code is listed here, not the NO_PRECEDENTS variant that the sanitizer can
     * also produce.
     */
    private static final Set<ErrorCode> MOST_PRIVILEGED_ERROR_CODE_SET = new HashSet<>(
        Collections.singletonList(ErrorCode.PAS_RESPONSE_STATUS_413));

    private final LegacyServiceProvider legacyServiceProvider;
    /**
     * Held as a supplier so the container manager is obtained only when a plugin name is actually
     * looked up.
     */
    private final Supplier<ContainerManager> containerManagerSupplier;

    AppSizeValidator(
        LegacyServiceProvider legacyServiceProvider,
        Supplier<ContainerManager> containerManagerSupplier
    ) {
        this.legacyServiceProvider = legacyServiceProvider;
        this.containerManagerSupplier = containerManagerSupplier;
    }

    @Override
    public Set<ErrorCode> getMostPrivilegedErrorCodes() {
        return MOST_PRIVILEGED_ERROR_CODE_SET;
    }

    @Override
    public PublishingError sanitizePublishingError(
        PublishingError publishingError,
        Locale locale
    ) {
        // The joined list is appended to this same list, so the list returned by getParams must be
        // modifiable.
        List<String> errorParams = publishingError.getParams();
        LinkedHashMap<String, String> errorInfoMap = publishingError.getErrorInfoMap();
        // The map is empty when the zip scan failed or no entry qualified, and in that case no
        // item list is appended.
        if (errorInfoMap.isEmpty()) {
            return new PublishingError(
                ErrorCode.PAS_RESPONSE_STATUS_413_NO_PRECEDENTS,
                errorParams,
                ErrorType.PUBLISH,
                errorInfoMap
            );
        }

        // Values are MB strings written with "%.2f" in the root locale, so they are sorted
        // numerically from largest to smallest. The map built in findLargestDocumentsOrPlugins does
        // not keep order. Entries whose name cannot be resolved map to null and are dropped.
        List<String> message = errorInfoMap.entrySet().stream()
            .sorted(Comparator.<Map.Entry<String, String>>comparingDouble(e -> Double.parseDouble(e.getValue()))
                .reversed())
            .map(getLocalizedFileNameAndSize(locale))
            .filter(Objects::nonNull).collect(Collectors.toList());

        // The localized item list becomes the parameter after the formatted size and the limit.
        errorParams.add(joinWrappedItemList(message, COMMA_SEPARATED_LIST_BASE_KEY, locale));

        return new PublishingError(
            ErrorCode.PAS_RESPONSE_STATUS_413,
            errorParams,
            ErrorType.PUBLISH,
            errorInfoMap
        );
    }

    /**
     * Keys are split on "/", so index 1 is the document UUID for "content/abc/file.pdf" or the
     * plugin file name for "plugins/x.jar".
     */
    private Function<Map.Entry<String, String>, String> getLocalizedFileNameAndSize(Locale locale) {
        return entry -> {
            String entryKey = entry.getKey();
            String[] entryKeyComponents = entryKey.split("/");
            String identifier = entryKeyComponents[1];
            String pluginOrDocumentIdentifier = isDocument(entryKeyComponents)
                ? getDocumentIdentifier(identifier)
                : getPluginIdentifier(identifier, locale);
            // A null or empty name maps to null, which the caller's nonNull filter removes.
            return isNullOrEmpty(pluginOrDocumentIdentifier)
                ? null
                : localizeNameAndSize(locale, pluginOrDocumentIdentifier, entry.getValue());
        };
    }

    /**
     * Falls back to the UUID when there is no document, the document name is empty, or the user
     * lacks privilege. Only invalid content or version errors return null, which drops the entry.
     */
    private String getDocumentIdentifier(String uuid) {
        ContentService contentService = legacyServiceProvider.getContentService();
        try {
            Document doc = (Document) contentService.getVersion(uuid, VERSION_CURRENT);
            if (doc == null) {
                return uuid;
            }
            String name = doc.getName();
            if (name == null || name.isEmpty()) {
                return uuid;
            }
            return name;
        } catch (InvalidContentException | InvalidVersionException e) {
            //Filtered to only include cases that shouldn't happen -> invalid UUID or forgot to handle null
            LOG.error("Failed to retrieve document with UUID " + uuid + " while verifying portal app size", e);
            return null;
        } catch (PrivilegeException ignored) {
            //User has privilege error, simply display UUID
            return uuid;
        }
    }

    /**
     * A name is produced only when exactly one plugin artifact has this file name; zero or several
     * matches give null, so the entry is omitted.
     */
    private String getPluginIdentifier(String filename, Locale locale) {
        PluginAccessor pluginAccessor = containerManagerSupplier.get().getPluginAccessor();
        List<Plugin> matchedPlugins = new ArrayList<>(pluginAccessor.getPlugins(byPluginArtifactName(filename)));
        if (matchedPlugins.size() != 1) {
            return null;
        }

        return ResourceFromBundleAppianInternal.getInternationalizedValue(
            RESOURCE_BUNDLE_NAME,
            PLUGIN_NAME_RESOURCE_KEY,
            locale,
            matchedPlugins.get(0).getName()
        );
    }

    /**
     * Matches on the plugin artifact's file name, not the plugin's display name.
     */
    private Predicate<Plugin> byPluginArtifactName(String filename) {
        return p -> p.getPluginArtifact().getName().equals(filename);
    }

    @Override
    public PortalValidationResult validatePortal(PortalExportData portalExportData, PortalDto portalDto, boolean isRepublish, Optional<String> sourceKeyForMetrics) {
        File file = portalExportData.getGeneratedZipFile();
        // For example, 31457280 bytes gives 30.0 MB, which exceeds the limit.
        double fileSize = file.length() / (double) BYTES_IN_MB;
        String loggingSuffix = isRepublish ? "update" : "publish";
        if (fileSize > MAX_ZIP_SIZE_IN_MB) {
            // Math.round(30.0) records 30 under the key ending in ".update" or ".publish".
            ProductMetricsAggregatedDataCollector.recordData("portals.publishFailure.largeBundleSize." + loggingSuffix,
                    Math.round(fileSize));

            // The map stays empty if the scan throws, so the 413 result is still returned and the
            // sanitizer falls back to the no-precedents code.
            Map<String, String> largestDocuments = Collections.emptyMap();

            try {
                largestDocuments = findLargestDocumentsOrPlugins(file);
            } catch (Exception e) {
                LOG.error("Zip file size limit was exceeded but there was an error parsing the file to find largest " +
                              "documents", e);
            }

            // This gives the same quotient as fileSize, formatted in the default locale, while the
            // map values use Locale.ROOT; 27262976 bytes formats as "26.00".
            String formattedFileSize = String.format("%.2f", (file.length() * 100L) / (double) (100 * BYTES_IN_MB));

            String[] errorParams = {
                    formattedFileSize,
                    String.valueOf(MAX_ZIP_SIZE_IN_MB)
            };

            // The largest-entries map travels with the failure alongside the size and limit
            // parameters.
            return new PortalValidationResult(false, PAS_RESPONSE_STATUS_413, largestDocuments, errorParams);
        }

        return validResult();
    }

    /**
     * Entries are sorted by uncompressed size descending, those that round to 0 MB are dropped,
     * only document or plugin paths are kept, and the top five are taken. The map from toMap has
     * no order, and a duplicate entry name would make toMap throw, which validatePortal catches.
     */
    private Map<String, String> findLargestDocumentsOrPlugins(File file) throws Exception {
        try (ZipFile zipFile = convertToZipFile(file)) {
            return zipFile.stream()
                    .sorted(Comparator.comparingLong(ZipEntry::getSize).reversed())
                    .filter(entry -> getRoundedFileSizeInMB(entry) > 0.0)
                    .filter(this::isDocumentOrPlugin)
                    .limit(NUMBER_OF_LARGE_ITEMS_TO_DISPLAY)
                    .collect(Collectors.toMap(ZipEntry::getName, entry -> String.format(Locale.ROOT, "%.2f",
                    getRoundedFileSizeInMB(entry))));
        }
    }

    /**
     * Both checks are applied to the same split path, so a name must match one of the two exact
     * shapes.
     */
    private boolean isDocumentOrPlugin(ZipEntry zipEntry) {
        String fileName = zipEntry.getName();
        String[] components = fileName.split("/");
        return isPlugin(components) || isDocument(components);
    }

    private String localizeNameAndSize(Locale locale, String name, String size) {
        return ResourceFromBundleAppianInternal.getInternationalizedValue(
            RESOURCE_BUNDLE_NAME,
            FILE_NAME_SIZE_RESOURCE_KEY,
            locale,
            name, size
        );
    }

    /**
     * Rounds up to hundredths: 10000 bytes is 0.0095 MB, times 100 is 0.95, ceil gives 1, and
     * dividing by 100 gives 0.01. Any non-empty entry therefore passes the greater-than-zero
     * filter, while a zero-size entry gives 0.0.
     */
    private double getRoundedFileSizeInMB(ZipEntry entry) {
        return Math.ceil((entry.getSize() / (double) BYTES_IN_MB) * 100) / 100;
    }

    private boolean isPlugin(String[] components) {
        return components.length == 2
                && components[0].equals("plugins");
    }

    /**
     * Matches exactly "content/<uuid>/file.<ext>".
     */
    private boolean isDocument(String[] components) {
        return components.length == 3
                && components[0].equals("content")
                && components[2].startsWith("file.");
    }

    /**
     * Opens the zip; findLargestDocumentsOrPlugins closes it through try-with-resources.
     */
    ZipFile convertToZipFile(File file) throws Exception {
        return new ZipFile(file);
    }
}
