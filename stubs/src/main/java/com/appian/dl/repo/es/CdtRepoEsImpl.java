// Stand-in for the search server's repository on one index, in memory. A row is an Object[] of values in
// the order of its type's fields, kept by entity and id (the id field named by the entity's metadata);
// writes and reads copy rows, so callers may change what they get. Versions follow the metadata:
// generated ones are numbered here; supplied ones must be the stored version plus one (with the external
// version type: greater than the stored one), else the row is refused with error code "409".
package com.appian.dl.repo.es;

import com.appian.dl.query.Criteria;
import com.appian.dl.repo.Entity;
import com.appian.dl.repo.FailedMod;
import com.appian.dl.repo.PersistException;
import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtPersistRequest;
import com.appian.dl.repo.cdt.CdtQueryRequest;
import com.appian.dl.repo.cdt.CdtQueryResult;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.es.client.ClientManager;
import com.google.common.collect.ImmutableList;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CdtRepoEsImpl implements CdtRepo {
  private static final Logger LOG = LoggerFactory.getLogger(CdtRepoEsImpl.class);
  static final String CONFLICT = "409";

  private final String index;
  private final Map<QName, Map<Object, Object[]>> rows;
  private final boolean externalVersionType;
  private volatile Schema<Datatype> schema;

  private CdtRepoEsImpl(String index, Map<QName, Map<Object, Object[]>> rows, boolean externalVersionType) {
    this.index = index;
    this.rows = rows;
    this.externalVersionType = externalVersionType;
  }

  public static Builder builder(String index, ClientManager clientManager, int numberOfReplicas) {
    return new Builder(index, clientManager, numberOfReplicas);
  }

  @Override
  public void initialize(Schema<Datatype> newSchema) {
    Set<Long> known = new HashSet<>();
    newSchema.getEntities().forEach(entity -> known.add(entity.getType().getId()));
    newSchema.getTypes().forEach(type -> known.add(type.getId()));
    for (Entity<Datatype> entity : newSchema.getEntities()) {
      for (NamedTypedValue field : entity.getType().getFields()) {
        if (field.getInstanceType() < 0 && !known.contains(field.getInstanceType())) {
          throw new IllegalArgumentException("Field " + field.getName() + " of " + entity.getType().getQName()
              + " has type " + field.getInstanceType() + ", which the schema of " + index + " lacks");
        }
      }
    }
    this.schema = newSchema;
  }

  @Override
  public void persist(CdtPersistRequest request) {
    List<FailedMod> failed = new ArrayList<>();
    synchronized (rows) {
      for (TypedValue value : request.getUpserts()) {
        Entity<Datatype> entity = entity(value.getInstanceType());
        Datatype type = entity.getType();
        Object[] row = (Object[]) copy(value.getValue());
        Object id = row[fieldIndex(type, entity.getMetadata().getIdPropertyName())];
        Map<Object, Object[]> entityRows = rows.computeIfAbsent(type.getQName(), q -> new LinkedHashMap<>());
        String versionField = entity.getMetadata().getVersionPropertyName();
        if (versionField != null) {
          int versionIndex = fieldIndex(type, versionField);
          Object[] stored = entityRows.get(id);
          Long storedVersion = stored == null ? null : (Long) stored[versionIndex];
          if (entity.getMetadata().isGeneratedVersion()) {
            row[versionIndex] = storedVersion == null ? 1L : storedVersion + 1;
          } else if (storedVersion != null && !isNewer((Long) row[versionIndex], storedVersion)) {
            failed.add(new FailedMod(new FailedMod.ModError(CONFLICT, "version " + row[versionIndex] + " of " + id
                + " in " + index + " conflicts with the stored version " + storedVersion)));
            continue;
          }
        }
        entityRows.put(id, row);
      }
    }
    if (!failed.isEmpty()) {
      throw new PersistException(failed);
    }
  }

  private boolean isNewer(Long version, long storedVersion) {
    return version != null && (externalVersionType ? version > storedVersion : version == storedVersion + 1);
  }

  @Override
  public CdtQueryResult query(CdtQueryRequest request) {
    Datatype type = request.getType();
    ImmutableList.Builder<TypedValue> results = ImmutableList.builder();
    int found = 0;
    synchronized (rows) {
      for (Object[] row : rows.getOrDefault(type.getQName(), Map.of()).values()) {
        if (found < request.getQuery().getLimit() && request.getQuery().getCriteria().matches(type, row)) {
          results.add(new TypedValue(type.getId(), copy(row)));
          found++;
        }
      }
    }
    return new CdtQueryResult(results.build());
  }

  @Override
  public void deleteDataByCriteria(Datatype type, Criteria criteria) {
    synchronized (rows) {
      rows.getOrDefault(type.getQName(), new HashMap<>()).values().removeIf(row -> criteria.matches(type, row));
    }
  }

  @Override
  public void deleteData() {
    synchronized (rows) {
      rows.clear();
    }
  }

  @Override
  public long count() {
    synchronized (rows) {
      return rows.values().stream().mapToLong(Map::size).sum();
    }
  }

  private Entity<Datatype> entity(Long typeId) {
    if (schema == null) {
      throw new IllegalStateException("Index " + index + " has no schema yet");
    }
    return schema.getEntities().stream().filter(entity -> entity.getType().getId().equals(typeId)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Index " + index + " stores no type " + typeId));
  }

  private static int fieldIndex(Datatype type, String name) {
    List<NamedTypedValue> fields = type.getFields();
    for (int i = 0; i < fields.size(); i++) {
      if (fields.get(i).getName().equals(name)) {
        return i;
      }
    }
    throw new IllegalArgumentException("No field " + name + " in " + type.getQName());
  }

  /** A copy of the value, arrays copied at every depth (keeping their element type). */
  private static Object copy(Object value) {
    if (!(value instanceof Object[])) {
      return value;
    }
    Object[] array = ((Object[]) value).clone();
    for (int i = 0; i < array.length; i++) {
      array[i] = copy(array[i]);
    }
    return array;
  }

  /** Settings of the index; in memory the index is there at once and never needs reindexing. */
  public static final class Builder {
    private final String index;
    private final ClientManager clientManager;
    private final int numberOfReplicas;
    private int numberOfShards = 1;
    private int version;
    private boolean useExternalVersionType;

    private Builder(String index, ClientManager clientManager, int numberOfReplicas) {
      this.index = index;
      this.clientManager = clientManager;
      this.numberOfReplicas = numberOfReplicas;
    }

    public Builder setNumberOfShards(int shards) {
      this.numberOfShards = shards;
      return this;
    }

    public Builder initializeOnStart() {
      return this;
    }

    public Builder reindexAsync() {
      return this;
    }

    public Builder setVersion(int indexVersion) {
      this.version = indexVersion;
      return this;
    }

    public Builder setUseExternalVersionType(boolean external) {
      this.useExternalVersionType = external;
      return this;
    }

    public CdtRepoEsImpl build() {
      LOG.info("Repository on index {} (version {}, {} shard(s), {} replica(s), {} versions)", index, version,
          numberOfShards, numberOfReplicas, useExternalVersionType ? "external" : "internal");
      return new CdtRepoEsImpl(index, clientManager.index(index), useExternalVersionType);
    }
  }
}
