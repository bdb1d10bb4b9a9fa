// Stand-in for the host's (Atlassian event library's) API: com.atlassian.event.api.EventPublisher.
package com.atlassian.event.api;

/** Publishes events to the registered listeners. */
public interface EventPublisher {

    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
