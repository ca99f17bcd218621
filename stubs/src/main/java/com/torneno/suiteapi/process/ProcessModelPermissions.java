// Stand-in for the platform's permissions of the current user on a process model.
package com.torneno.suiteapi.process;

public class ProcessModelPermissions {
  private final boolean initiateProcess;

  ProcessModelPermissions(boolean initiateProcess) {
    this.initiateProcess = initiateProcess;
  }

  public boolean isInitiateProcess() {
    return initiateProcess;
  }
}
