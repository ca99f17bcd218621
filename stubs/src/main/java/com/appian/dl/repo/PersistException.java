// Stand-in for the search server's write failure: the modifications that failed.
package com.appian.dl.repo;

import java.util.List;
import java.util.stream.Collectors;

public class PersistException extends RuntimeException {
  private final List<FailedMod> failedMods;

  public PersistException(List<FailedMod> failedMods) {
    super(failedMods.stream().map(mod -> mod.getError().getErrorCode() + " " + mod.getError().getMessage())
        .collect(Collectors.joining("; ")));
    this.failedMods = List.copyOf(failedMods);
  }

  public List<FailedMod> getFailedMods() {
    return failedMods;
  }
}
