// Stand-in for the search server client: the indices of the cluster at the configured nodes, held in
// memory by name (rows by entity type and id), so that repositories built on one index share its rows.
package com.appian.dl.repo.es.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientManager {
  private static final Logger LOG = LoggerFactory.getLogger(ClientManager.class);

  private final List<String> nodeUrls;
  private final Map<String, Map<QName, Map<Object, Object[]>>> indices = new ConcurrentHashMap<>();

  public ClientManager(List<String> nodeUrls) {
    this.nodeUrls = List.copyOf(nodeUrls);
  }

  /** The rows of the index, by entity type and id; callers lock the returned map while using it. */
  public Map<QName, Map<Object, Object[]>> index(String name) {
    return indices.computeIfAbsent(name, n -> {
      LOG.info("Search index {} held in memory for the cluster at {}", n, nodeUrls);
      return new HashMap<>();
    });
  }
}
