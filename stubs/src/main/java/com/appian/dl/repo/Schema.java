// Stand-in for the search server's schema: the entities a repository stores and the further types their
// fields use.
package com.appian.dl.repo;

import java.util.List;

public class Schema<T> {
  private final List<Entity<T>> entities;
  private final List<T> types;

  public Schema(List<Entity<T>> entities, List<T> types) {
    this.entities = List.copyOf(entities);
    this.types = List.copyOf(types);
  }

  public List<Entity<T>> getEntities() {
    return entities;
  }

  public List<T> getTypes() {
    return types;
  }
}
