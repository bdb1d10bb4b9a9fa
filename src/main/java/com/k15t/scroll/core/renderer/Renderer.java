package com.k15t.scroll.core.renderer;

/**
 * Empty marker interface for renderers.
 */
public interface Renderer {
}
