// Stand-in for the platform's service locator: services acting for a service context's user. The
// content service is the one the platform's context made (it registers itself when created).
package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;

public final class ServiceLocator {
  private static volatile ContentService contentService;

  private ServiceLocator() {
  }

  public static void setContentService(ContentService service) {
    contentService = service;
  }

  /** The content service, acting for the context's user. */
  public static ContentService getContentService(ServiceContext serviceContext) {
    if (contentService == null) {
      throw new IllegalStateException("No content service has been created");
    }
    return contentService.actingFor(serviceContext.getName());
  }
}
