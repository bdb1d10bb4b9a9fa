// Stand-in for the host's (Atlassian event library's) API: implementation of com.atlassian.event.api.EventPublisher.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls, on the publishing thread, every public {@link EventListener} method of the registered listeners whose
 * parameter type the event is an instance of. A failing listener is logged and does not stop the others.
 */
public class DefaultEventPublisher implements EventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(DefaultEventPublisher.class);

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes().length == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    @Override
    public void unregister(Object listener) {
        for (Handler handler : handlers) {
            if (handler.listener == listener) {
                handlers.remove(handler);
            }
        }
    }

    @Override
    public void publish(Object event) {
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException e) {
                    logger.error("Listener " + handler.method + " failed on " + event + ".", e.getCause());
                } catch (IllegalAccessException e) {
                    logger.error("Cannot call listener " + handler.method + ".", e);
                }
            }
        }
    }

    private static class Handler {

        private final Object listener;
        private final Method method;

        Handler(Object listener, Method method) {
            this.listener = listener;
            this.method = method;
        }
    }
}
