/*
 * Maps content UUIDs to object names, keeping only objects the current user may view. It looks up
 * content ids for the UUIDs, checks view rights for each id, then fetches the current versions of
 * the visible ids sorted by name and keys each name by its UUID. Any exception along the way is
 * logged and gives an empty map.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PortalGuidanceUtils {
  private static final Logger LOG = LoggerFactory.getLogger(PortalGuidanceUtils.class);
  public static final String WARNING_INVALID_PORTAL_REFERENCE = "sysrule.designGuidance.portal.invalidPortalReference";
  public static final String WARNING_INVALID_PORTAL_PAGE_REFERENCE = "sysrule.designGuidance.portal.invalidPortalPageReference";

  private PortalGuidanceUtils() {

  }

  public static Map<String, String> getUuidToObjectNameMapping(ContentService contentService, String[] allUuids) {

    try {
      final Long[] contentIds = contentService.getIdsByUuid(allUuids);
      final Boolean[] isVisible = contentService.canView(contentIds);

      final List<Long> accessibleIds = new ArrayList<>();
      // Reads contentIds and isVisible at the same index as allUuids, so it relies on both arrays
      // lining up with the input UUIDs one for one.
      for (int i = 0; i < allUuids.length; i++) {
        if (isVisible[i]) {
          accessibleIds.add(contentIds[i]);
        }
      }

      // Returns early with an empty immutable map when nothing is visible, which skips the version
      // fetch.
      if (accessibleIds.isEmpty()) {
        return ImmutableMap.of();
      }

      final ResultPage contentInfos = contentService.getVersionsPaging(
          accessibleIds.toArray(new Long[0]),
          ContentConstants.VERSION_CURRENT,
          0,
          -1,
          ContentConstants.COLUMN_NAME,
          Constants.SORT_ORDER_ASCENDING
      );

      Map<String, String> uuidToNames = new HashMap<>();
      for (Object o : contentInfos.getResults()) {
        Content content = (Content) o;
        uuidToNames.put(content.getUuid(), content.getName());
      }

      return uuidToNames;
    }
    // Catch any potential UUID mapping exceptions
    catch (Exception e) {
      LOG.error("Invalid object uuid found", e);
    }
    // Reached only after a caught exception, because each successful path returns above; callers
    // get the same empty map as when no object is visible.
    return ImmutableMap.of();
  }
}
