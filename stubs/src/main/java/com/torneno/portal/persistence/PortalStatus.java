// Stand-in for the platform's portal publish status.
package com.torneno.portal.persistence;

public enum PortalStatus {
  NEW,
  PUBLISH_REQUEST_SENT,
  REPUBLISH_REQUEST_WITH_NEW_URL_SENT,
  REPUBLISH_REQUEST_WITH_SAME_URL_SENT,
  UNPUBLISH_REQUEST_SENT
}
