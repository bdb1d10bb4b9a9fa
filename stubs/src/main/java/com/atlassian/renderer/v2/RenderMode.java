// Stand-in for the host's (Confluence's) API: the render modes of the wiki renderer.
package com.atlassian.renderer.v2;

/**
 * A set of rendering features, as bit flags.
 */
public class RenderMode {

    /** Wiki macros are rendered. */
    public static final long F_MACROS = 1L << 4;

    public static final RenderMode ALL = new RenderMode(~0L);

    private final long flags;

    private RenderMode(long flags) {
        this.flags = flags;
    }

    /**
     * @return all features but the given ones
     */
    public static RenderMode suppress(long flags) {
        return new RenderMode(ALL.flags & ~flags);
    }

    public RenderMode and(RenderMode other) {
        return new RenderMode(flags & other.flags);
    }

    public boolean renderMacros() {
        return (flags & F_MACROS) != 0;
    }
}
