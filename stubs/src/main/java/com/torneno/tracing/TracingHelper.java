// Stand-in for the platform's tracing helper: spans open per thread, innermost last; a tag goes to
// the innermost open span (with none open, there is nothing to tag).
package com.torneno.tracing;

import com.torneno.tracing.allow.AllowedStringTags;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TracingHelper {
  private static final ThreadLocal<Deque<CloseableSpan>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

  private TracingHelper() {
  }

  public static CloseableSpan createCloseableSpan(String name) {
    CloseableSpan span = new CloseableSpan(name);
    OPEN.get().push(span);
    return span;
  }

  public static void setTag(String key, Object value) {
    CloseableSpan span = OPEN.get().peek();
    if (span != null) {
      span.setTag(key, value);
    }
  }

  public static void setTag(AllowedStringTags key, String value) {
    setTag(key.name(), value);
  }

  static void closed(CloseableSpan span) {
    OPEN.get().remove(span);
  }
}
