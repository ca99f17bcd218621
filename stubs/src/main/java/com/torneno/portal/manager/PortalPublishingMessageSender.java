// Stand-in for the platform's portal publish request interface, which the module implements.
package com.torneno.portal.manager;

import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.PublishReason;

public interface PortalPublishingMessageSender {
  void sendMessage(String portalUuid, String userUuid, Long targetTag, boolean useCacheExportData,
      TypedUuid affectedPrecedentTypedUuid, PublishReason publishReason) throws Exception;
}
