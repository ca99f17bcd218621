// Stand-in for the host platform's start: builds the Spring context from the module's configs as the
// platform loads them, prints what it loaded, and closes the context.
package com.torneno.host;

import com.torneno.portaldesigner.error.PublishingErrorSpringConfig;
import com.torneno.portaldesigner.monitoring.PortalDesignerMonitoringSpringConfig;

import java.util.Arrays;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostExample {
  /** The module's configs that the host loads. */
  public static final Class<?>[] MODULE_CONFIGS = {
      PublishingErrorSpringConfig.class,
      PortalDesignerMonitoringSpringConfig.class
  };

  private HostExample() {
  }

  public static AnnotationConfigApplicationContext start() {
    return new AnnotationConfigApplicationContext(MODULE_CONFIGS);
  }

  public static void main(String[] args) {
    try (AnnotationConfigApplicationContext context = start()) {
      System.out.println("Loaded " + context.getBeanDefinitionCount() + " beans from "
          + Arrays.stream(MODULE_CONFIGS).map(Class::getSimpleName).reduce((a, b) -> a + ", " + b).orElse(""));
      Arrays.stream(context.getBeanDefinitionNames()).sorted().forEach(name -> System.out.println("  " + name));
    }
  }
}
