// Stand-in for the platform's log scheduler base: once the bean is built, runs the subclass's
// logging runnable at the period it gives, while its logging is enabled; stops with the context.
package com.torneno.common.monitoring;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractLogScheduler implements InitializingBean, DisposableBean {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractLogScheduler.class);

  private ScheduledExecutorService executor;

  protected abstract Runnable getLoggingRunnable();

  protected abstract boolean isLoggingEnabled();

  protected abstract long getLogPeriodMs();

  @Override
  public void afterPropertiesSet() {
    Runnable runnable = getLoggingRunnable();
    executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, getClass().getSimpleName());
      thread.setDaemon(true);
      return thread;
    });
    long period = getLogPeriodMs();
    executor.scheduleAtFixedRate(() -> {
      try {
        if (isLoggingEnabled()) {
          runnable.run();
        }
      } catch (RuntimeException e) {
        LOG.warn("Log scheduler {} failed", getClass().getSimpleName(), e);
      }
    }, period, period, TimeUnit.MILLISECONDS);
  }

  @Override
  public void destroy() {
    executor.shutdownNow();
  }
}
