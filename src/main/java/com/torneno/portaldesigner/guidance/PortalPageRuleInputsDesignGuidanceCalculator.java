/*
 * Portal specialisation of the shared page rule-inputs calculator. The parent performs the check,
 * and this class supplies the portal message key, the version, the key list and the portal object
 * type.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPage;
import com.torneno.sites.backend.guidance.PageRuleInputsDesignGuidanceCalculator;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class PortalPageRuleInputsDesignGuidanceCalculator extends PageRuleInputsDesignGuidanceCalculator<Portal, PortalPage> {

    private static final Long PORTAL_DESIGN_GUIDANCE_VERSION = 1L;
    /**
     * Both getDesignGuidanceKey and getKeys return this one constant, so the result key and the
     * declared key match.
     */
    private static final String INTERFACE_INPUTS_DO_NOT_MATCH_PORTAL_KEY = "sysrule.designGuidance.portal.interfaceInputsDoNotMatchPortal";

    /**
     * The repository is handed to the parent, which uses it for the rule input check.
     */
    public PortalPageRuleInputsDesignGuidanceCalculator(RuleRepository ruleRepository) {
        super(ruleRepository);
    }

    @Override
    protected String getDesignGuidanceKey() {
        return INTERFACE_INPUTS_DO_NOT_MATCH_PORTAL_KEY;
    }

    @Override
    public Long getVersion() {
        return PORTAL_DESIGN_GUIDANCE_VERSION;
    }

    @Override
    public List<String> getKeys() {
        return ImmutableList.of(INTERFACE_INPUTS_DO_NOT_MATCH_PORTAL_KEY);
    }

    @Override
    public Long getType() {
        return CoreTypeLong.PORTAL;
    }
}
