// Stand-in for the platform's search server config: defines the settings and the in-memory client, and
// the helpers that size an index and hand out a repository set up with its schema.
package com.torneno.common.persistence.search;

import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.es.client.ClientManager;
import com.google.common.base.Suppliers;
import com.torneno.suiteapi.type.Datatype;

import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianSearchSpringConfig {
  @Bean
  public SearchServerClientConfiguration searchServerClientConfiguration() {
    return new SearchServerClientConfiguration();
  }

  @Bean
  public ClientManager clientManager(SearchServerClientConfiguration configuration) {
    return new ClientManager(configuration.getNodeUrls());
  }

  /** One replica when the cluster has more than one node, else none. */
  public static int calculateNumberOfReplicas(SearchServerClientConfiguration configuration) {
    return configuration.getNodeUrls().size() > 1 ? 1 : 0;
  }

  /** The repository, given its schema on first use (once the search server is reachable). */
  public static Supplier<CdtRepo> getRobustMasterNotDiscoveredCdtRepoSupplier(CdtRepo repo, Schema<Datatype> schema) {
    return Suppliers.memoize(() -> {
      repo.initialize(schema);
      return repo;
    });
  }
}
