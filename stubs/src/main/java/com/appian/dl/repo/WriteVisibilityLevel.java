// Stand-in for the search server's write visibility: STRICT makes a write visible to the next read.
package com.appian.dl.repo;

public enum WriteVisibilityLevel {
  STRICT
}
