package com.k15t.scroll.confluence.core.builder.renderer;

import com.atlassian.renderer.v2.macro.Macro;
import com.atlassian.renderer.v2.macro.MacroManager;

/**
 * Decorates the original macro manager and the macro to allow configuration dependent macro rendering.
 */
public class MacroManagerProxy implements MacroManager {
    private MacroManager macroManager;

    public MacroManagerProxy(MacroManager macroManager) {
        this.macroManager = macroManager;
    }

    /**
     * @inheritDoc
     *
     * If we are rendering for Scroll, return a decorated macro with a {@link MacroRenderingStrategy} which is obtained
     * from this context's config dependent {@link ScrollRenderContext#getMacroKeyMacroRenderingStrategyMap()}.
     *
     * If we are not rendering for Scroll, or if there is no macro with the given key or if there is no macro rendering
     * strategy obtainable from the {@link ScrollRenderContext}, fall back to the default rendering
     * {@link com.atlassian.renderer.v2.macro.Macro}.
     */
    public Macro getEnabledMacro(String macroKey) {
        Macro confluenceMacro = macroManager.getEnabledMacro(macroKey);
        // A strategy applies only while rendering for Scroll and only if the macro exists. Unknown
        // keys still return null as before.
        if (ScrollRenderContext.isRenderedForScroll() && confluenceMacro != null) {

            // Use MacroRenderingStrategy for Scroll-specific rendering
            MacroRenderingStrategy macroRenderingStrategy = ScrollRenderContext.getMacroKeyMacroRenderingStrategyMap().get(macroKey);
            // Macro keys without a registered strategy get the original macro unchanged.
            if (macroRenderingStrategy != null) {
                return new MacroProxy(macroKey, confluenceMacro, macroRenderingStrategy);
            }
        }
        return confluenceMacro;
    }
}
