/*
 * Checks that the shared host context starts from the module's top-level configs, holds exactly
 * one portal object type and three function suppliers, and evaluates one function per supplier,
 * comparing printed results.
 */
package com.torneno.portaldesigner;

import static com.torneno.portaldesigner.HostContext.eval;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.host.HostExample;
import com.torneno.portaldesigner.object.PortalObjectType;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The host example's context, built from the module's top-level configs alone, and its evaluation. */
class HostExampleTest {
  @Test
  void hostStartsOnTheTopLevelConfigsAndEvaluatesAFunctionOfEachSupplier() throws Exception {
    // MODULE_CONFIGS is an array, so it is wrapped in a list for contains.
    assertTrue(List.of(HostExample.MODULE_CONFIGS).contains(PortalDesignerSpringConfig.class));
    assertEquals(1, HostContext.CONTEXT.getBeansOfType(PortalObjectType.class).size());
    assertEquals(3, HostContext.CONTEXT.getBeansOfType(FunctionSupplier.class).size());
    assertEquals("false", eval("prtl_db_doesPortalExist(urlStub: \"h-none\")"));
    assertEquals("https://portal.example.com/", eval("prtl_util_getUrlPrefix(host: \"portal.example.com\")"));
    // Range choice 2 yields a 60-minute interval on the shortened logs endpoint.
    assertEquals("http://localhost:8080/suite/rest/a/portals/p-1/logs/shortened?intervalDuration=60",
        eval("prtl_publish_getLogsUrl(portalId: \"p-1\", logRangeChoice: 2)"));
  }
}
