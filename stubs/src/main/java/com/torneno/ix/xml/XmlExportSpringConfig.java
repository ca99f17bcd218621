// Stand-in for the platform's export services setup: while the context is open, export drivers
// read documents through its content service.
package com.torneno.ix.xml;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.suiteapi.content.ContentService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(AppianLegacyServicesSpringConfig.class)
public class XmlExportSpringConfig implements DisposableBean {
  private final ContentService contentService;

  public XmlExportSpringConfig(ContentService contentService) {
    this.contentService = contentService;
    XmlZipExportDriver.contentService = contentService;
  }

  @Override
  public void destroy() {
    if (XmlZipExportDriver.contentService == contentService) {
      XmlZipExportDriver.contentService = null;
    }
  }
}
