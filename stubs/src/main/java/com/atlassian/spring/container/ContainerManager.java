// Stand-in for the host's (Confluence's) API: com.atlassian.spring.container.ContainerManager.
package com.atlassian.spring.container;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/** Static access to the host's beans; the host start sets the application context. */
public class ContainerManager {

    private static volatile ApplicationContext context;

    public static void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static Object getComponent(String name) {
        return context.getBean(name);
    }

    /** Fills the object's setters from the beans of the same name (and its @Autowired members). */
    public static void autowireComponent(Object object) {
        context.getAutowireCapableBeanFactory().autowireBeanProperties(object, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
    }
}
