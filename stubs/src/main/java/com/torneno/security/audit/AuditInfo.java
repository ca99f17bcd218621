// Stand-in for the platform's audit columns: who changed a row last, and when.
package com.torneno.security.audit;

import com.torneno.type.refs.UserRef;

import java.sql.Timestamp;

public class AuditInfo {
  private UserRef updatedBy;
  private Timestamp updatedTs;

  public UserRef getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy(UserRef updatedBy) {
    this.updatedBy = updatedBy;
  }

  public Timestamp getUpdatedTs() {
    return updatedTs;
  }

  public void setUpdatedTs(Timestamp updatedTs) {
    this.updatedTs = updatedTs;
  }
}
