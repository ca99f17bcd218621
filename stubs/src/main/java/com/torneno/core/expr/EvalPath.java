// Stand-in for the platform's evaluation path: where an evaluation starts; passed through unread.
package com.torneno.core.expr;

public final class EvalPath {
  private EvalPath() {
  }

  public static EvalPath init() {
    return new EvalPath();
  }
}
