package net.garvolor.y9;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the Y9 platform's net.garvolor.y9.Y9Context, which cannot be had: a static holder
 * of the Spring ApplicationContext, handing getBean and getProperty on to it. Under the platform
 * the settings come from its Spring Boot application properties; here @PropertySource puts
 * WEB-INF/garvolor.properties (or the file named by the setting y9.settings) into the Spring
 * Environment, after JVM system properties, so -Dkey=value overrides a setting.
 * It is declared as the first bean of WEB-INF/garvolor-context.xml, so it is ready before
 * anything (such as EformDataBase) asks for a bean.
 */
@Component
@PropertySource("${y9.settings:/WEB-INF/garvolor.properties}")
public class Y9Context implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static String getProperty(String key) {
        return applicationContext.getEnvironment().getProperty(key);
    }
}
