// Stand-in for the search server's entity: a stored type with its persistence metadata.
package com.appian.dl.repo;

public class Entity<T> {
  private final T type;
  private final PersistenceMetadata metadata;

  public Entity(T type, PersistenceMetadata metadata) {
    this.type = type;
    this.metadata = metadata;
  }

  public T getType() {
    return type;
  }

  public PersistenceMetadata getMetadata() {
    return metadata;
  }
}
