package com.torneno.portaldesigner;

import com.torneno.core.expr.ExpressionEngineSpringConfig;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.host.HostExample;
import com.torneno.portaldesigner.messaging.AffectedPortalsCalculationKafkaMessageHandler;
import com.torneno.portaldesigner.messaging.AffectedPortalsCalculationKafkaTopic;
import com.torneno.portaldesigner.messaging.PortalBulkLoadKafkaMessageHandler;
import com.torneno.portaldesigner.messaging.PortalBulkLoadKafkaTopic;
import com.torneno.portaldesigner.messaging.PortalPublishingKafkaMessageHandler;
import com.torneno.portaldesigner.messaging.PortalPublishingKafkaTopic;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * One context for all tests, built as the host builds it (the module's metrics register once per
 * JVM), plus the module's Kafka topics until the messaging configs that define them join the build.
 */
public final class HostContext {
  public static final AnnotationConfigApplicationContext CONTEXT = start();

  private HostContext() {
  }

  static class Topics {
    @Bean
    PortalPublishingKafkaTopic portalPublishingKafkaTopic() {
      return new PortalPublishingKafkaTopic(new PortalPublishingKafkaMessageHandler());
    }

    @Bean
    PortalBulkLoadKafkaTopic portalBulkLoadKafkaTopic() {
      return new PortalBulkLoadKafkaTopic(new PortalBulkLoadKafkaMessageHandler());
    }

    @Bean
    AffectedPortalsCalculationKafkaTopic affectedPortalsKafkaTopic() {
      return new AffectedPortalsCalculationKafkaTopic(new AffectedPortalsCalculationKafkaMessageHandler());
    }
  }

  private static AnnotationConfigApplicationContext start() {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.register(ExpressionEngineSpringConfig.class);
    context.register(HostExample.MODULE_CONFIGS);
    context.register(Topics.class);
    context.refresh();
    return context;
  }

  public static <T> T bean(Class<T> type) {
    return CONTEXT.getBean(type);
  }

  /** Evaluates as the host does, as the current user. */
  public static Value eval(String expression, AppianBindings bindings) throws ScriptException {
    return HostExample.evaluate(expression, bindings);
  }

  /** The result as the host prints it. */
  public static String eval(String expression) throws ScriptException {
    return eval(expression, new AppianBindings()).toString();
  }
}
