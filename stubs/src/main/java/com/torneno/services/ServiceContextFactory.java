// Stand-in for the platform's service context factory: contexts for a named user or the administrator.
package com.torneno.services;

import com.torneno.ag.UserStore;

public final class ServiceContextFactory {
  private ServiceContextFactory() {
  }

  public static ServiceContext getServiceContext(String username) {
    return new ServiceContext(username);
  }

  public static ServiceContext getAdministratorServiceContext() {
    return new ServiceContext(UserStore.ADMINISTRATOR);
  }
}
