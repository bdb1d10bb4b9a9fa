// Stand-in for the host's (Confluence's) API: com.atlassian.config.ConfigurationException.
package com.atlassian.config;

/** Thrown when the host configuration cannot be read. */
public class ConfigurationException extends Exception {
}
