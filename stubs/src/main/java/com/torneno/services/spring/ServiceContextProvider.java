// Stand-in for the platform's service context provider: the service context of the current user.
package com.torneno.services.spring;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;

public class ServiceContextProvider {
  public ServiceContext get() {
    return new ServiceContext(SpringSecurityContextHelper.getCurrentSecurityContext().getUserRef().getUsername());
  }
}
