// Stand-in for the platform's provider of the legacy services acting as the current user.
package com.torneno.common.config;

import com.torneno.suiteapi.content.ContentService;

public class LegacyServiceProvider {
  private final ContentService contentService;

  public LegacyServiceProvider(ContentService contentService) {
    this.contentService = contentService;
  }

  public ContentService getContentService() {
    return contentService;
  }
}
