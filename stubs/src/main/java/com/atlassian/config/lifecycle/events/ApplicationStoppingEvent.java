// Stand-in for the host's (Confluence's) API: com.atlassian.config.lifecycle.events.ApplicationStoppingEvent.
package com.atlassian.config.lifecycle.events;

/** Published when the host application shuts down. */
public class ApplicationStoppingEvent {
}
