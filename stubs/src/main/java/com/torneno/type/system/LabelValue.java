// Stand-in for the platform's LabelValue system type: its QName (a label and a list of values).
package com.torneno.type.system;

import javax.xml.namespace.QName;

public final class LabelValue {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "LabelValue");

  private LabelValue() {
  }
}
