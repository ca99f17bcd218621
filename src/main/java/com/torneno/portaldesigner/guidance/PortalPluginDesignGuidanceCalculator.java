/*
 * Turns the plugin precedents of a portal into design guidance results. getDesignGuidanceResults
 * looks up each plugin precedent in the plugin container and notes whether any of them is a
 * component plugin. It sorts every other plugin's name into connected-system or unsupported sets,
 * keyed by the objects that depend on it. getDesignGuidances then chooses results from those two
 * maps, the component flag and whether the portal has a service account. Location strings name
 * each dependent through one object-service query per dependent.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.designguidance.entities.RecommendationSeverity;
import com.torneno.designguidance.evaluation.DesignGuidanceResult;
import com.torneno.designguidance.evaluation.DesignGuidanceResultBuilder;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectSelectionResult;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;
import com.torneno.plugins.ContainerManager;
import com.torneno.plugins.PluginIdentificationModule;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PrecedentInfo;
import com.torneno.publicportal.PublicPortalConfiguration;
import com.torneno.rules.DesignGuidanceCalculatorUtils;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypeService;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PortalPluginDesignGuidanceCalculator implements PortalPrecedentBasedDesignGuidanceCalculator {

    private static final String INCOMPATIBLE_PLUGIN_KEY = "sysrule.designGuidance.portal.incompatiblePlugin";
    private static final String CONNECTED_SYSTEM_PLUGIN_KEY = "sysrule.designGuidance.portal.connectedSystemPlugin";
    private static final String SERVICE_ACCOUNT_REQUIRED_KEY = "sysrule.designGuidance.portal.serviceAccountRequired";
    /**
     * Text key used only to label a dependent whose name lookup returns no row; it is not a
     * guidance key, so getKeys leaves it out.
     */
    private static final String PRECEDENT_NOT_VISIBLE_KEY = "sysrule.designGuidance.portal.precedentNotVisible";
    private static final Long PORTAL_DESIGN_GUIDANCE_VERSION = 1L;
    private final AppianObjectService appianObjectService;
    private final FeatureToggleClient featureToggleClient;
    private final PublicPortalConfiguration publicPortalConfiguration;
    private final TypeService typeService;
    private final ServiceContextProvider serviceContextProvider;

    public PortalPluginDesignGuidanceCalculator(
            AppianObjectService appianObjectService,
            TypeService typeService,
            FeatureToggleClient featureToggleClient,
            PublicPortalConfiguration publicPortalConfiguration,
            ServiceContextProvider serviceContextProvider
    ) {
        this.typeService = typeService;
        this.appianObjectService = appianObjectService;
        this.featureToggleClient = featureToggleClient;
        this.publicPortalConfiguration = publicPortalConfiguration;
        this.serviceContextProvider = serviceContextProvider;
    }

    @Override
    public List<DesignGuidanceResult> getDesignGuidanceResults(Portal portal, Map<TypedUuid, PrecedentInfo> precedents) {
        // Set once any installed plugin precedent is a component plugin; component plugins are
        // never added to either map.
        boolean containsComponentPlugin = false;
        Map<TypedUuid, Set<String>> precedentToConnectedSystemPlugins = new HashMap<>();
        Map<TypedUuid, Set<String>> precedentToUnsupportedPlugins = new HashMap<>();
        for (Map.Entry<TypedUuid, PrecedentInfo> entry : precedents.entrySet()) {
            TypedUuid portalPrecedent = entry.getKey();
            if (IaType.PLUGIN.equals(portalPrecedent.getType())) {
                Plugin plugin = ContainerManager.getInstance().getPluginAccessor().getPlugin(portalPrecedent.getUuid());
                // A precedent whose plugin the accessor does not return is skipped and yields no
                // guidance.
                if (plugin == null) {
                    continue;
                }
                PrecedentInfo precedentInfo = entry.getValue();
                if (PluginIdentificationModule.isComponentPlugin(plugin)) {
                    containsComponentPlugin = true;
                } else {
                    // Each module descriptor is classified on its own, so a plugin that mixes
                    // connected-system and other modules is recorded in both maps for the same
                    // dependents.
                    for (ModuleDescriptor<?> module : plugin.getModuleDescriptors()) {
                        if (PluginIdentificationModule.isConnectedSystemPluginModuleDescriptor(module)) {
                            addPluginToPrecedentSets(precedentToConnectedSystemPlugins, plugin, precedentInfo);
                        } else {
                            addPluginToPrecedentSets(precedentToUnsupportedPlugins, plugin, precedentInfo);
                        }
                    }
                }
            }
        }

        // A null or empty service account UUID counts as none; this only affects the result when
        // the connected-system branch is taken.
        boolean hasServiceAccount = !Strings.isNullOrEmpty(portal.getServiceAccountUuid());

        return getDesignGuidances(containsComponentPlugin, hasServiceAccount, precedentToConnectedSystemPlugins, precedentToUnsupportedPlugins);
    }

    /**
     * Adds the plugin's name to the set of every dependent of the precedent, creating sets on
     * first use. The sets drop repeats, so a plugin with several matching modules is listed once
     * per dependent, and a precedent with no dependents adds nothing.
     */
    private static void addPluginToPrecedentSets(Map<TypedUuid, Set<String>> precedentToPlugins, Plugin plugin, PrecedentInfo precedentInfo) {
        Set<TypedUuid> pluginDependents = precedentInfo.getDependents();
        pluginDependents.forEach(dependent -> precedentToPlugins.computeIfAbsent(dependent, k -> new HashSet<>()).add(plugin.getName()));

    }

    @Override
    public List<String> getKeys() {
        return ImmutableList.of(
                INCOMPATIBLE_PLUGIN_KEY,
                CONNECTED_SYSTEM_PLUGIN_KEY,
                SERVICE_ACCOUNT_REQUIRED_KEY
        );
    }

    @Override
    public Long getVersion() {
        return PORTAL_DESIGN_GUIDANCE_VERSION;
    }

    /**
     * Connected-system plugins are reported as such only when a component plugin is also present;
     * otherwise they are merged into the unsupported map. Example: connected-system plugin P used
     * by interfaces A and B, with no component plugin, gives one HIGH incompatible result with
     * count 2 and parameter "A [P], B [P]". With a component plugin and no service account, it
     * gives a MEDIUM connected-system result with count 2 plus a HIGH service-account result with
     * count 1 and parameter "P".
     */
    private List<DesignGuidanceResult> getDesignGuidances(boolean containsComponentPlugin, boolean hasServiceAccount,
                                                          Map<TypedUuid,
                                                          Set<String>> precedentToConnectedSystemPlugins, Map<TypedUuid, Set<String>> precedentToUnsupportedPlugins
    ) {
        List<DesignGuidanceResult> designGuidanceResults = new ArrayList<>();

        if (containsComponentPlugin && !precedentToConnectedSystemPlugins.isEmpty()) {
            DesignGuidanceResult designGuidanceResult = buildDesignGuidance(
                    CONNECTED_SYSTEM_PLUGIN_KEY,
                    precedentToConnectedSystemPlugins.size(),
                    RecommendationSeverity.MEDIUM,
                    buildPrecedentToPluginLocations(precedentToConnectedSystemPlugins)
            );
            designGuidanceResults.add(designGuidanceResult);

            if (!hasServiceAccount) {
                DesignGuidanceResult designGuidanceResultServiceAccount = buildDesignGuidance(
                        SERVICE_ACCOUNT_REQUIRED_KEY,
                        1,
                        RecommendationSeverity.HIGH,
                        getPluginNames(precedentToConnectedSystemPlugins)
                );
                designGuidanceResults.add(designGuidanceResultServiceAccount);
            }
        } else {
            // Mutates the map passed in, adding each dependent's connected-system names to its
            // existing unsupported set.
            precedentToConnectedSystemPlugins.forEach(
                    (key, value) -> precedentToUnsupportedPlugins.computeIfAbsent(key, k -> new HashSet<>()).addAll(value)
            );
        }

        if (!precedentToUnsupportedPlugins.isEmpty()) {
            DesignGuidanceResult designGuidanceResult = buildDesignGuidance(
                    INCOMPATIBLE_PLUGIN_KEY,
                    precedentToUnsupportedPlugins.size(),
                    RecommendationSeverity.HIGH,
                    buildPrecedentToPluginLocations(precedentToUnsupportedPlugins)
            );
            designGuidanceResults.add(designGuidanceResult);
        }

        return designGuidanceResults;
    }

    /**
     * Flattens all sets into one comma-separated string of distinct names, returned as a
     * one-element message parameter array; name order follows map and set iteration, so it is not
     * fixed.
     */
    private String[] getPluginNames(Map<TypedUuid, Set<String>> precedentToConnectedSystemPlugins) {
        String pluginNames = precedentToConnectedSystemPlugins.values().stream()
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.joining(", "));
        return new String[]{pluginNames};

    }


    /**
     * Every result built here has guidance set and details set to Value.TRUE; only the key, count,
     * severity and parameters vary.
     */
    private DesignGuidanceResult buildDesignGuidance(String key, int instanceCount, RecommendationSeverity severity, String[] msgParams) {
        return DesignGuidanceResultBuilder.builder()
                .setHasGuidance(true)
                .setKey(key)
                .setInstanceCount(instanceCount)
                .setRecommendationSeverity(severity)
                .setMessageParameters(msgParams)
                .setDetails(Value.TRUE)
                .build();
    }

    /**
     * Produces one "Name [plugin1, plugin2]" entry per dependent, all joined with ", " into a
     * single message parameter, in HashMap iteration order.
     */
    private String[] buildPrecedentToPluginLocations(Map<TypedUuid, Set<String>> precedentToPlugins) {
        String pluginLocations = precedentToPlugins.entrySet().stream()
                .map(entry -> formatTypedUuid(entry.getKey()) + " " + formatPlugins(entry.getValue()))
                .collect(Collectors.joining(", "));
        return new String[]{pluginLocations};
    }

    private static String formatPlugins(Set<String> plugins) {
        return "[" + String.join(", ", plugins) + "]";
    }

    /**
     * Selects the object by UUID, with its type id resolved through the type service, asking for
     * one row and only the NAME property.
     */
    private String formatTypedUuid(TypedUuid typedUuid) {
        AppianObjectSelection selection = appianObjectService.select(
                new Select[]{
                        SelectId.buildUuidReference(
                                typedUuid.getType().getTypeId(typeService),
                                typedUuid.getUuid()
                        )
                }
        );
        AppianObjectSelectionResult selectionResult = selection.getSelectionResult(
                new PagingInfo(0, 1),
                new ObjectPropertyName[]{ObjectPropertyName.NAME}
        );
        ResultPage resultPage = selectionResult.getResultPage();
        Dictionary[] results = (Dictionary[]) resultPage.getResults();

        // When the selection returns no row, the localized text for the precedent-not-visible key,
        // in the service context's locale, is used in place of the name.
        if (results.length < 1) {
            Locale locale = serviceContextProvider.get().getLocale();
            return DesignGuidanceCalculatorUtils.getText(PRECEDENT_NOT_VISIBLE_KEY, locale, new Object[0]);
        }

        // Takes the NAME entry of the single row and calls toString on whatever value it holds.
        return results[0].get(ObjectPropertyName.NAME.getParameterName()).toString();
    }
}
