/*
 * Platform id retriever for connected systems: given a UUID it loads the current version through
 * ConnectedSystemService and returns a map from that UUID to the version's numeric id, reporting
 * IaType.CONNECTED_SYSTEM as its type.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.suiteapi.content.ContentConstants;

import java.util.HashMap;
import java.util.Map;

public class ConnectedSystemPlatformIdRetriever implements PortalPlatformIdRetriever {

  private final ConnectedSystemService connectedSystemService;

  public ConnectedSystemPlatformIdRetriever(ConnectedSystemService connectedSystemService) {
    this.connectedSystemService = connectedSystemService;
  }

  @Override
  public Map<String, Long> getAssociatedIds(String uuid) {
    Map<String, Long> uuidToIdMap = new HashMap<>();
    // Only the current version is resolved, so the returned map holds exactly one entry, keyed by
    // the input UUID.
    uuidToIdMap.put(uuid, connectedSystemService.getVersion(uuid, ContentConstants.VERSION_CURRENT).getId());
    return uuidToIdMap;
  }

  @Override
  public IaType iaType() {
    return IaType.CONNECTED_SYSTEM;
  }
}
