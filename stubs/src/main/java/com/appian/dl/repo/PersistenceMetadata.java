// Stand-in for the search server's persistence metadata: which field holds a row's id and which its version.
package com.appian.dl.repo;

public interface PersistenceMetadata {
  String getIdPropertyName();

  /** The version field, or null when rows carry no version. */
  String getVersionPropertyName();

  /** True when the repository numbers the versions itself; false when writers supply them. */
  boolean isGeneratedVersion();
}
