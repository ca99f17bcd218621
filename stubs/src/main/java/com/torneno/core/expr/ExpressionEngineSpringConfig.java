// Stand-in for the platform's expression engine config: the host loads it beside the module's
// configs, and while that context is open ParseFactory resolves calls through its beans.
package com.torneno.core.expr;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExpressionEngineSpringConfig implements ApplicationContextAware, DisposableBean {
  private ApplicationContext context;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    context = applicationContext;
    ParseFactory.beans = applicationContext;
  }

  @Override
  public void destroy() {
    if (ParseFactory.beans == context) {
      ParseFactory.beans = null;
    }
  }
}
