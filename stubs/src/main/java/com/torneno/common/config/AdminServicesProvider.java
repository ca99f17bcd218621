// Stand-in for the platform's provider of the services acting as the administrator. The stand-in
// content service checks permissions only in canView and getVersion by uuid, which the module calls
// through the legacy provider; so this is the same service the legacy provider gives.
package com.torneno.common.config;

import com.torneno.suiteapi.content.ContentService;

public class AdminServicesProvider {
  private final ContentService contentService;

  public AdminServicesProvider(ContentService contentService) {
    this.contentService = contentService;
  }

  public ContentService contentService() {
    return contentService;
  }
}
