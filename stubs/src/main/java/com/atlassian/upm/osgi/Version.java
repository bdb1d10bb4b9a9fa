// Stand-in for the host's (UPM's) API: com.atlassian.upm.osgi.Version.
package com.atlassian.upm.osgi;

/** A comparable version number. */
public interface Version extends Comparable<Version> {
}
