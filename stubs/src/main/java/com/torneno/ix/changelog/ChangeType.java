// Stand-in for the platform's change-log change types.
package com.torneno.ix.changelog;

public enum ChangeType {
  upsert,
  delete
}
