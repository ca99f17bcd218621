// Stand-in for the platform's builder of opaque design object URLs. The module only hands it to the
// edit link builder, which builds no link here.
package com.torneno.record.ui;

public class DesignObjectOpaqueUrlBuilder {
}
