// Stand-in for the search server's query criteria: a test of one stored row of a record type.
package com.appian.dl.query;

import com.torneno.suiteapi.type.Datatype;

public interface Criteria {
  /** Whether the row, its values in the order of the type's fields, meets the criteria. */
  boolean matches(Datatype type, Object[] row);
}
