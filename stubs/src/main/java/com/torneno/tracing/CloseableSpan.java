// Stand-in for the platform's tracing span: a named, timed span with tags, open on the thread that
// created it until closed; closing logs it at debug level.
package com.torneno.tracing;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CloseableSpan implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(CloseableSpan.class);

  private final String name;
  private final long startNanos = System.nanoTime();
  private final Map<String, Object> tags = new LinkedHashMap<>();

  CloseableSpan(String name) {
    this.name = name;
  }

  void setTag(String key, Object value) {
    tags.put(key, value);
  }

  @Override
  public void close() {
    TracingHelper.closed(this);
    LOG.debug("Span {} took {} ms, tags {}", name, (System.nanoTime() - startNanos) / 1_000_000, tags);
  }
}
