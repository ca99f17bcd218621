// Stand-in for the platform's Portal CDT value: reads the fields of a Portal record; the hostname
// may be replaced before the portal is published.
package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PortalDtoConstants;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PortalDto extends CdtValue {
  public PortalDto(Value value) {
    super(PortalDtoConstants.QNAME, value);
  }

  public Long getId() {
    return (Long) get("id");
  }

  public String getUuid() {
    return (String) get("uuid");
  }

  public String getName() {
    return (String) get("name");
  }

  public String getUrlStub() {
    return (String) get("urlStub");
  }

  public String getServiceAccountUuid() {
    return (String) get("serviceAccountUuid");
  }

  public String getRecaptchaConnectedSystemUuid() {
    return (String) get("recaptchaConnectedSystemUuid");
  }

  public boolean isShowNavigation() {
    return Boolean.TRUE.equals(get("showNavigation"));
  }

  /** Null when the portal has none. */
  public NavigationConfiguration getNavigationConfiguration() {
    Record record = (Record) get("navigationConfiguration");
    return record == null ? null : new NavigationConfiguration(record.getType().valueOf(record));
  }

  public String getHostname() {
    return (String) get("hostname");
  }

  public void setHostname(String hostname) {
    set("hostname", hostname);
  }

  public String getFaviconUuid() {
    return (String) get("faviconUuid");
  }

  public String getPwaIconUuid() {
    return (String) get("pwaIconUuid");
  }

  public String getCustomServerlessSailImage() {
    return (String) get("customServerlessSailImage");
  }

  /** The top-level pages in order; empty when there are none. */
  public List<PortalPageDto> getPages() {
    Record[] pages = (Record[]) get("pages");
    return pages == null ? List.of()
        : Arrays.stream(pages).map(page -> new PortalPageDto(page.getType().valueOf(page))).collect(Collectors.toList());
  }
}
