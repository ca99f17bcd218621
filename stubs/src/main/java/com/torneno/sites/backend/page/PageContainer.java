// Stand-in for the platform's design object made of pages (a site or a portal).
package com.torneno.sites.backend.page;

import java.util.List;

public interface PageContainer<P extends InterfacePage<P>> {
  List<P> getPages();
}
