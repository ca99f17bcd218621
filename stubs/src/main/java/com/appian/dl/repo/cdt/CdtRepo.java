// Stand-in for the search server's record (CDT) repository: the rows of one index.
package com.appian.dl.repo.cdt;

import com.appian.dl.query.Criteria;
import com.appian.dl.repo.Schema;
import com.torneno.suiteapi.type.Datatype;

public interface CdtRepo {
  /** Sets the entities (and their field types) that the repository stores. */
  void initialize(Schema<Datatype> schema);

  /** Inserts or replaces each row by its id; throws PersistException for the rows refused. */
  void persist(CdtPersistRequest request);

  CdtQueryResult query(CdtQueryRequest request);

  void deleteDataByCriteria(Datatype type, Criteria criteria);

  void deleteData();

  long count();
}
