// Stand-in for the platform's NavigationLevelRenderOptions CDT value: the layout, colours and logo of a
// navigation level.
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.NavigationLevelRenderOptionsConstants;

public class NavigationLevelRenderOptions extends CdtValue {
  public NavigationLevelRenderOptions() {
    super(NavigationLevelRenderOptionsConstants.QNAME);
  }

  public NavigationLevelRenderOptions(Value value) {
    super(NavigationLevelRenderOptionsConstants.QNAME, value);
  }

  public String getLogoUuid() {
    return (String) get("logoUuid");
  }

  public String getLayoutType() {
    return (String) get("layoutType");
  }

  public String getBackgroundColor() {
    return (String) get("backgroundColor");
  }

  public String getSelectedTabBackgroundColor() {
    return (String) get("selectedTabBackgroundColor");
  }

  public String getLogoAltText() {
    return (String) get("logoAltText");
  }

  public boolean isShowDisplayName() {
    return Boolean.TRUE.equals(get("showDisplayName"));
  }

  public void setLogoUuid(String logoUuid) {
    set("logoUuid", logoUuid);
  }

  public void setLayoutType(String layoutType) {
    set("layoutType", layoutType);
  }

  public void setBackgroundColor(String backgroundColor) {
    set("backgroundColor", backgroundColor);
  }

  public void setSelectedTabBackgroundColor(String selectedTabBackgroundColor) {
    set("selectedTabBackgroundColor", selectedTabBackgroundColor);
  }

  public void setLogoAltText(String logoAltText) {
    set("logoAltText", logoAltText);
  }

  public void setShowDisplayName(boolean showDisplayName) {
    set("showDisplayName", showDisplayName);
  }
}
