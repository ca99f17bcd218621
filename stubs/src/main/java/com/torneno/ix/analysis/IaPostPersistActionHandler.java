// Stand-in for the platform's impact-analysis hook: called with each change the IA index has persisted.
package com.torneno.ix.analysis;

public interface IaPostPersistActionHandler {
  void performPostPersistAction(IaPostPersistData postPersistData);
}
