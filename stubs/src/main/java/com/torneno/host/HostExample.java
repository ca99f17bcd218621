// Stand-in for the host platform's start: builds the Spring context from the platform's expression
// engine and the module's configs as the platform loads them. Without arguments it prints what it
// loaded; otherwise it evaluates each argument as an expression, as the current user (the
// administrator), and prints each result. Then it lets queued Kafka messages drain and closes the
// context. Through Maven, each expression in single quotes:
//   mvn -q compile exec:java -Dexec.args="'prtl_util_getUrlPrefix(host: \"portal.example.com\")'"
package com.torneno.host;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.ExpressionEngineSpringConfig;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.portaldesigner.PortalDesignerSpringConfig;
import com.torneno.portaldesigner.messaging.AffectedPortalsCalculationSpringConfig;
import com.torneno.portaldesigner.messaging.PortalPublishingMessagingSpringConfig;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostExample {
  /** The module's top-level configs, which the host loads. */
  public static final Class<?>[] MODULE_CONFIGS = {
      PortalDesignerSpringConfig.class,
      PortalPublishingMessagingSpringConfig.class,
      AffectedPortalsCalculationSpringConfig.class
  };
  /** How long the host waits for queued Kafka messages to be consumed before closing. */
  private static final long DRAIN_TIMEOUT_MS = Long.getLong("host.kafkaDrainTimeoutMs", 30_000L);

  private HostExample() {
  }

  public static AnnotationConfigApplicationContext start() {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.register(ExpressionEngineSpringConfig.class);
    context.register(MODULE_CONFIGS);
    context.refresh();
    return context;
  }

  /** Evaluates the expression as the current user, with the given rule inputs (ri!) bound. */
  public static Value evaluate(String expression, AppianBindings bindings) throws ScriptException {
    ServiceContext serviceContext =
        new ServiceContext(SpringSecurityContextHelper.getCurrentSecurityContext().getUserRef().getUsername());
    return ParseFactory.create(expression).eval(EvalPath.init(),
        AppianScriptContextBuilder.init().serviceContext(serviceContext).bindings(bindings).build());
  }

  public static void main(String[] args) throws InterruptedException {
    try (AnnotationConfigApplicationContext context = start()) {
      // Maven passes a null argument when exec.args is not set.
      List<String> expressions = Arrays.stream(args).filter(Objects::nonNull).collect(Collectors.toList());
      if (expressions.isEmpty()) {
        System.out.println("Loaded " + context.getBeanDefinitionCount() + " beans from "
            + Arrays.stream(MODULE_CONFIGS).map(Class::getSimpleName).reduce((a, b) -> a + ", " + b).orElse(""));
        Arrays.stream(context.getBeanDefinitionNames()).sorted().forEach(name -> System.out.println("  " + name));
      }
      for (String expression : expressions) {
        try {
          System.out.println(evaluate(expression, new AppianBindings()));
        } catch (ScriptException | RuntimeException e) {
          System.err.println(expression + ": " + e);
        }
      }
      boolean drained = context.getBean(KafkaTopicManager.class).awaitDrained(DRAIN_TIMEOUT_MS);
      System.out.println(drained ? "Kafka queues drained" : "Kafka queues not drained in " + DRAIN_TIMEOUT_MS + " ms");
    }
  }
}
