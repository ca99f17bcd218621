// Stand-in for the platform's object query service: selects data stores (from the data store
// repository) and documents and the other design objects held as content (interfaces, rules, folders)
// by type id and uuid. A selection keeps the user who made it and returns only the objects that user
// may view, as dictionaries of the asked properties.
package com.torneno.object;

import com.torneno.object.selector.Select;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.external.config.DataStoreConfigRepository;

public class AppianObjectService {
  private final ContentService contentService;
  private final DataStoreConfigRepository dataStoreConfigRepository;

  public AppianObjectService(ContentService contentService, DataStoreConfigRepository dataStoreConfigRepository) {
    this.contentService = contentService;
    this.dataStoreConfigRepository = dataStoreConfigRepository;
  }

  public AppianObjectSelection select(Select... selects) {
    return new AppianObjectSelection(selects,
        SpringSecurityContextHelper.getCurrentSecurityContext().getUserRef().getUsername(),
        contentService, dataStoreConfigRepository);
  }
}
