// Stand-in for the host's (Confluence's) API: com.atlassian.bandana.BandanaContext.
package com.atlassian.bandana;

/** Scope under which Bandana values are stored. */
public interface BandanaContext {
}
