// Stand-in for the host platform's start: builds the Spring context from the module's configs as the
// platform loads them, prints what it loaded, lets queued Kafka messages drain, and closes the context.
package com.torneno.host;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.portaldesigner.error.PublishingErrorSpringConfig;
import com.torneno.portaldesigner.manager.PortalPublishingManagerSpringConfig;
import com.torneno.portaldesigner.monitoring.PortalDesignerMonitoringSpringConfig;
import com.torneno.portaldesigner.searchserver.PortalDesignerSearchServerSpringConfig;

import java.util.Arrays;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostExample {
  /** The module's configs that the host loads. */
  public static final Class<?>[] MODULE_CONFIGS = {
      PublishingErrorSpringConfig.class,
      PortalDesignerMonitoringSpringConfig.class,
      PortalDesignerSearchServerSpringConfig.class,
      PortalPublishingManagerSpringConfig.class
  };
  /** How long the host waits for queued Kafka messages to be consumed before closing. */
  private static final long DRAIN_TIMEOUT_MS = Long.getLong("host.kafkaDrainTimeoutMs", 30_000L);

  private HostExample() {
  }

  public static AnnotationConfigApplicationContext start() {
    return new AnnotationConfigApplicationContext(MODULE_CONFIGS);
  }

  public static void main(String[] args) throws InterruptedException {
    try (AnnotationConfigApplicationContext context = start()) {
      System.out.println("Loaded " + context.getBeanDefinitionCount() + " beans from "
          + Arrays.stream(MODULE_CONFIGS).map(Class::getSimpleName).reduce((a, b) -> a + ", " + b).orElse(""));
      Arrays.stream(context.getBeanDefinitionNames()).sorted().forEach(name -> System.out.println("  " + name));
      boolean drained = context.getBean(KafkaTopicManager.class).awaitDrained(DRAIN_TIMEOUT_MS);
      System.out.println(drained ? "Kafka queues drained" : "Kafka queues not drained in " + DRAIN_TIMEOUT_MS + " ms");
    }
  }
}
