/*
 * Produces one high-severity portal guidance result that lists interfaces whose expression trees
 * use functions or system rules not supported in the portal environment. getDesignGuidance gathers
 * the distinct non-empty object UUIDs of all nested portal pages and runs findInvalidFunctions on
 * each one. It merges the per-rule maps, which map a rule UUID to display names, into a single
 * map. formatGuidanceMessage then turns that map into one message parameter, using object names
 * from the content service and capping both interfaces and functions. The resolver and
 * display-name lambdas handed to the tree visitor call their providers on every lookup, not once
 * per calculator.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.environment.EvolutionMetadataProviders;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.designguidance.entities.RecommendationSeverity;
import com.torneno.designguidance.evaluation.DesignGuidanceCalculator;
import com.torneno.designguidance.evaluation.DesignGuidanceResult;
import com.torneno.designguidance.evaluation.DesignGuidanceResultBuilder;
import com.torneno.designguidance.evaluation.DesignGuidanceResultSummary;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPage;
import com.torneno.rules.DesignGuidanceCalculatorUtils;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalInvalidFunctionDesignGuidanceCalculator implements DesignGuidanceCalculator<Portal> {

    private static final Logger LOG = LoggerFactory.getLogger(PortalInvalidFunctionDesignGuidanceCalculator.class);
    /**
     * Key of the single guidance result, and the only key reported by getKeys.
     */
    public static final String INVALID_FUNCTION_KEY = "sysrule.designGuidance.portal.invalidFunctions";
    /**
     * Text key used only when interfaces are cut off; it receives the joined entries with a
     * trailing comma and the number of hidden interfaces.
     */
    public static final String MANY_FUNCTIONS_KEY = "sysrule.designGuidance.portal.invalidFunctions.manyfunctions";
    public static final int MAX_FUNCTIONS_IN_ENTRY = 3;
    public static final int MAX_INTERFACES_IN_GUIDANCE = 3;

    private final Long portalDesignGuidanceVersion = 1L;

    /**
     * Rules are looked up by UUID for each interface and by id while the visitor follows
     * references.
     */
    private final RuleRepository ruleRepository;
    private final Provider<List<FunctionRepository>> functionRepositoriesProvider;
    private final LegacyServiceProvider legacyServiceProvider;
    private final ServiceContextProvider serviceContextProvider;
    private final Provider<EvolutionMetadataProviders> evolutionMetadataProviders;

    public PortalInvalidFunctionDesignGuidanceCalculator(
        RuleRepository ruleRepository,
        Provider<List<FunctionRepository>> functionRepositoriesProvider,
        LegacyServiceProvider legacyServiceProvider,
        ServiceContextProvider serviceContextProvider,
        Provider<EvolutionMetadataProviders> evolutionMetadataProviders
    ) {
        this.ruleRepository = ruleRepository;
        this.functionRepositoriesProvider = functionRepositoriesProvider;
        this.legacyServiceProvider = legacyServiceProvider;
        this.serviceContextProvider = serviceContextProvider;
        this.evolutionMetadataProviders = evolutionMetadataProviders;
    }

    @Override
    public DesignGuidanceResultSummary getDesignGuidance(Portal portal) {
        // Collecting to a set means an interface placed on several pages is analysed once; pages
        // with a null or empty object UUID have nothing to analyse and are dropped.
        Set<String> interfaceUuids = Portal.getFlattenedNestedPages(portal.getPages())
                .map(PortalPage::getObjectUuid)
                .filter(objectUuid -> !Strings.isNullOrEmpty(objectUuid))
                .collect(Collectors.toSet());

        Map<String, Set<String>> allResults = new HashMap<>();

        // The span covers only the per-interface analysis loop, not message formatting.
        try (CloseableSpan span = TracingHelper.createCloseableSpan("Portals Invalid Function Analysis")) {
            for (String uuid: interfaceUuids) {
                // Do not let one bad interface cause all portals guidance to report as unavailable, log warning instead
                try {
                    // Keys are the UUID of the rule in which a non-portal call was found, which
                    // may be the interface or a rule it calls, so two interfaces that call the
                    // same rule yield the same key.
                    Map<String, Set<String>> currentResult = findInvalidFunctions(uuid);
                    for (Entry<String, Set<String>> entry: currentResult.entrySet()) {
                        // Sets are unioned for a repeated key, so a function name found through
                        // several interfaces appears once; a new key stores the visitor's set as
                        // is.
                        if (allResults.containsKey(entry.getKey())) {
                            // Entry exists, add extra functions
                            allResults.get(entry.getKey()).addAll(entry.getValue());
                        } else {
                            // Entry does not exist, create Key
                            allResults.put(entry.getKey(), entry.getValue());
                        }
                    }
                } catch (Exception e) {
                    // Log warning, do not rethrow exception
                    LOG.warn("Analysis of portal interface with PortalInvalidFunctionTreeVisitor failed", e);
                }
            }
        }

        // No invalid function anywhere gives an empty result instead of a guidance entry.
        if (allResults.keySet().size() == 0) {
            return DesignGuidanceResultSummary.buildSummary(DesignGuidanceResultBuilder.emptyDesignGuidanceResult());
        }

        // Null when no key resolves to an object name, in which case the message parameters are
        // left null.
        String messageParams = formatGuidanceMessage(allResults);
        List<DesignGuidanceResult> results = ImmutableList.of(
            DesignGuidanceResultBuilder.builder()
                .setHasGuidance(true)
                .setKey(INVALID_FUNCTION_KEY)
                .setInstanceCount(allResults.keySet().size())
                .setMessageParameters(Strings.isNullOrEmpty(messageParams) ? null : new String[]{messageParams})
                .setRecommendationSeverity(RecommendationSeverity.HIGH)
                .build()
        );
        return DesignGuidanceResultSummary.buildSummary(results);
    }

    @VisibleForTesting
    Map<String, Set<String>> findInvalidFunctions(String interfaceUuid) {
        // The visitor starts with this rule's UUID as its key, so calls found directly in the
        // interface are reported against the interface itself.
        Rule rule = ruleRepository.getRuleByUuid(interfaceUuid);
        // Each interface gets a fresh visitor with its own visited-rule set, so a rule shared by
        // two interfaces is traversed once for each of them.
        PortalInvalidFunctionTreeVisitor treeVisitor = new PortalInvalidFunctionTreeVisitor(
                ruleRepository::getRuleById,
                getFunctionResolver(),
                rule.getUuid(),
                functionDisplayNameProvider(),
                ruleDisplayNameProvider()
        );

        return rule.accept(treeVisitor);
    }

    private String formatGuidanceMessage(Map<String, Set<String>> results) {
        ContentService contentService = legacyServiceProvider.getContentService();
        // Only UUIDs that resolve to an object name are kept in this mapping, which the filter
        // below relies on.
        Map<String, String> objectNames = PortalGuidanceUtils.getUuidToObjectNameMapping(contentService, results.keySet().toArray(new String[0]));

        // Removed interfaces are filtered out by objectNames.containsKey
        List<String> params = new ArrayList<>();
        Set<Entry<String, Set<String>>> entrySet = results.entrySet();
        // Collectors.toSet gives no ordering, so which three interfaces are shown after truncation
        // follows set iteration order.
        entrySet = entrySet.stream().filter(entry -> objectNames.containsKey(entry.getKey())).collect(Collectors.toSet());
        if (entrySet.size() == 0) {
            return null;
        }

        // Truncated to 3
        boolean truncatedMessage = false;
        Set<Entry<String, Set<String>>> entriesToShow = entrySet;
        // With five entries, three are shown and "2" is passed as the count of remaining
        // interfaces.
        if (entrySet.size() > MAX_INTERFACES_IN_GUIDANCE) {
            entriesToShow = ImmutableSet.copyOf(Iterables.limit(entrySet, MAX_INTERFACES_IN_GUIDANCE));
            // Keep track of whether we've truncated the message (for the count of remaining interfaces)
            truncatedMessage = true;
        }

        for (Entry<String, Set<String>> entry: entriesToShow) {
            String invalidFunctions;
            // Iterables.limit keeps the first three names in set order; a set of a, b, c, d
            // becomes "a, b, c" and d is not named.
            if (entry.getValue().size() > MAX_FUNCTIONS_IN_ENTRY) {
                Iterable<String> functionSubset = Iterables.limit(entry.getValue(), MAX_FUNCTIONS_IN_ENTRY);
                invalidFunctions = String.join(", ", functionSubset);
            } else {
                invalidFunctions = String.join(", ", entry.getValue());
            }
            // Each entry reads as the object name followed by its functions in brackets, for
            // example "Home [f1, f2]".
            String currentParam = objectNames.get(entry.getKey()) + " [" + invalidFunctions +"]";
            params.add(currentParam);
        }

        String paramsStr = String.join(", ", params);
        if (truncatedMessage) {
            // The locale comes from the current service context, so the truncated message is
            // localised for the calling user.
            Locale locale = serviceContextProvider.get().getLocale();
            return DesignGuidanceCalculatorUtils.getText(
                MANY_FUNCTIONS_KEY,
                locale,
                new Object[]{paramsStr + ",", String.valueOf(entrySet.size() - MAX_INTERFACES_IN_GUIDANCE)}
            );
        } else {
            return paramsStr;
        }
    }

    /**
     * Repositories are searched in list order and the first non-null function wins; null means no
     * repository knows the id, which the visitor treats as nothing to report.
     */
    private Function<Id, Evaluable> getFunctionResolver() {
        return id -> {
            for (FunctionRepository functionRepository : functionRepositoriesProvider.get()) {
                Evaluable e = functionRepository.getFunction(id);
                if (e != null) {
                    return e;
                }
            }
            return null;
        };
    }

    private Function<Id, String> functionDisplayNameProvider() {
        // Asks the function evolution metadata for a display name, passing the id's own name as
        // the second argument.
        return (Id id) -> evolutionMetadataProviders.get()
                .getFunctionEvolutionMetadataProvider()
                .getDisplayName(id, id.getName());
    }

    private Function<Rule, String> ruleDisplayNameProvider() {
        // Same lookup for rules, keyed by rule UUID with the rule's original name as the second
        // argument.
        return (Rule rule) -> evolutionMetadataProviders.get()
                .getRuleEvolutionMetadataProvider()
                .getDisplayName(rule.getUuid(), rule.getOriginalName());
    }

    @Override
    public Long getVersion() {
        return portalDesignGuidanceVersion;
    }

    @Override
    public List<String> getKeys() {
        return ImmutableList.of(INVALID_FUNCTION_KEY);
    }

    @Override
    public Long getType() {
        return CoreTypeLong.PORTAL;
    }
}
