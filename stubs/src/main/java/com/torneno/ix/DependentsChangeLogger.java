// Stand-in for the platform's dependents change log: a saved design object is logged so that impact
// analysis looks again at the objects that depend on it. The stand-in has no impact analysis to feed,
// so the entry goes to its log.
package com.torneno.ix;

import com.torneno.portal.persistence.Portal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependentsChangeLogger {
  private static final Logger LOG = LoggerFactory.getLogger(DependentsChangeLogger.class);

  public void logDependents(Portal portal) {
    LOG.info("Dependents of portal {} (id {}) changed", portal.getUuid(), portal.getId());
  }
}
