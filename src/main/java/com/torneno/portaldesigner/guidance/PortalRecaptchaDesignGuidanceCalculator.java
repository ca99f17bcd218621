/*
 * Checks whether a portal's reCAPTCHA connected system agrees with its use in page interfaces.
 * getDesignGuidance gathers the object UUIDs of every page, nested pages included. Through
 * getRulesWithRecaptcha it runs PortalRecaptchaTreeVisitor over each interface rule, collecting
 * the UUIDs of rules that hold a button with a recaptchaSaveInto argument. It then reports either
 * a connected system nobody uses or buttons with no connected system, naming the rules through
 * formatErrorMessages and the content service.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.rule.Rule;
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
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalRecaptchaDesignGuidanceCalculator implements DesignGuidanceCalculator<Portal> {

    private static final Logger LOG = LoggerFactory.getLogger(PortalRecaptchaDesignGuidanceCalculator.class);

    public static final String MISSING_RECAPTCHA_KEY = "sysrule.designGuidance.portal.missingRecaptcha";
    public static final String UNUSED_RECAPTCHA_KEY = "sysrule.designGuidance.portal.unusedRecaptcha";

    private final ServiceContextProvider serviceContextProvider;
    private final LegacyServiceProvider legacyServiceProvider;
    private final Function<String, Rule> ruleProviderByUuid;
    private final Function<Id, Rule> ruleProviderById;

    public PortalRecaptchaDesignGuidanceCalculator(
            ServiceContextProvider serviceContextProvider,
            LegacyServiceProvider legacyServiceProvider,
            Function<String, Rule> ruleProviderByUuid,
            Function<Id, Rule> ruleProviderById
    ) {
        this.serviceContextProvider = serviceContextProvider;
        this.legacyServiceProvider = legacyServiceProvider;
        this.ruleProviderByUuid = ruleProviderByUuid;
        this.ruleProviderById = ruleProviderById;
    }

    @Override
    public DesignGuidanceResultSummary getDesignGuidance(Portal portal) {
        // Pages with a null or empty object UUID are dropped, and the set removes interfaces
        // repeated across pages.
        Set<String> interfaceUuids = Portal.getFlattenedNestedPages(portal.getPages())
                .map(PortalPage::getObjectUuid)
                .filter(objectUuid -> !Strings.isNullOrEmpty(objectUuid))
                .collect(Collectors.toSet());

        boolean containsRecaptcha = !Strings.isNullOrEmpty(portal.getRecaptchaConnectedSystemUuid());
        Set<String> rulesWithRecaptcha = new HashSet<>();
        // The span covers the whole scan and is closed by try-with-resources, also on the early
        // return inside the loop.
        try (CloseableSpan span = TracingHelper.createCloseableSpan("Portals Recaptcha Analysis")) {

            for (String uuid : interfaceUuids) {
                try {
                    Set<String> result = getRulesWithRecaptcha(uuid);
                    if (!result.isEmpty()) {
                        // Once one interface uses reCAPTCHA while the portal has it configured,
                        // neither guidance can apply, so scanning stops and an empty result is
                        // returned.
                        if (containsRecaptcha) {
                            return DesignGuidanceResultSummary.buildSummary(DesignGuidanceResultBuilder.emptyDesignGuidanceResult());
                        }
                        rulesWithRecaptcha.addAll(result);
                    }
                } catch (Exception e) {
                    LOG.warn("Analysis of portal interface with PortalRecaptchaTreeVisitor failed", e);
                }
            }
        }

        // Configured but unused: one result that sets only the key, with no severity or count.
        if (containsRecaptcha && rulesWithRecaptcha.isEmpty()) {
            List<DesignGuidanceResult> results = ImmutableList.of(DesignGuidanceResultBuilder.builder()
                    .setHasGuidance(true)
                    .setKey(UNUSED_RECAPTCHA_KEY)
                    .build());
            return DesignGuidanceResultSummary.buildSummary(results);
        }
        // Used but not configured: the count is the number of distinct rules found, so buttons in
        // rules R1 and R2 give count 2 and one parameter naming both.
        if (!containsRecaptcha && rulesWithRecaptcha.size() > 0) {
            String locationsString = formatErrorMessages(rulesWithRecaptcha);
            // An empty joined string, for example when no UUID maps to a name, leaves the message
            // parameters null instead of passing an empty parameter.
            String[] locationParams = Strings.isNullOrEmpty(locationsString) ? null : new String[]{locationsString};
            List<DesignGuidanceResult> results = ImmutableList.of(DesignGuidanceResultBuilder.builder()
                    .setHasGuidance(true)
                    .setKey(MISSING_RECAPTCHA_KEY)
                    .setRecommendationSeverity(RecommendationSeverity.HIGH)
                    .setInstanceCount(rulesWithRecaptcha.size())
                    .setMessageParameters(locationParams)
                    .build());
            return DesignGuidanceResultSummary.buildSummary(results);
        }
        return DesignGuidanceResultSummary.buildSummary(DesignGuidanceResultBuilder.emptyDesignGuidanceResult());
    }

    /**
     * Resolves the interface rule by UUID and starts a fresh traversal with its own visited set,
     * so rules shared between interfaces are scanned again for each one. Any exception thrown here
     * is caught and logged by getDesignGuidance.
     */
    Set<String> getRulesWithRecaptcha(String uuid) {
        Rule rule = ruleProviderByUuid.apply(uuid);
        PortalRecaptchaTreeVisitor visitor = new PortalRecaptchaTreeVisitor(ruleProviderById, uuid);
        return rule.accept(visitor);
    }

    /**
     * UUIDs the content service returns no name for are left out, so the list can be shorter than
     * the instance count. The names are joined with the two-item list key in the service context's
     * locale, in set iteration order.
     */
    private String formatErrorMessages(Set<String> invalidObjectNodes) {
        ContentService contentService = legacyServiceProvider.getContentService();
        String[] uuids = invalidObjectNodes.toArray(new String[0]);

        Map<String, String> objectNames = PortalGuidanceUtils.getUuidToObjectNameMapping(contentService, uuids);

        List<String> invalidObjectStrings = new ArrayList<>();

        for (String uuid : uuids) {
            if (objectNames.containsKey(uuid)) {
                invalidObjectStrings.add(objectNames.get(uuid));
            }
        }

        Locale locale = serviceContextProvider.get().getLocale();
        return DesignGuidanceCalculatorUtils.joinList(invalidObjectStrings, "sysrule.designGuidance.twoItems.comma", locale);
    }

    public Long getVersion() {
        return 1L;
    }

    public List<String> getKeys() {
        return ImmutableList.of(
                UNUSED_RECAPTCHA_KEY,
                MISSING_RECAPTCHA_KEY
        );
    }

    public Long getType() {
        return CoreTypeLong.PORTAL;
    }
}
