/*
 * Takes part in rendering only while ScrollRenderContext reports rendering for Scroll. It then
 * delegates to a MacroRendererComponent built on first use. That component looks macros up through
 * a MacroManagerProxy, so configured strategies can replace or filter individual macros. The macro
 * manager and plugin accessor come from the setters, or else from the Spring container by bean
 * name on first use.
 */
package com.k15t.scroll.confluence.core.builder.renderer;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.descriptors.WeightedDescriptorComparator;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.V2Renderer;
import com.atlassian.renderer.v2.V2SubRenderer;
import com.atlassian.renderer.v2.components.MacroRendererComponent;
import com.atlassian.renderer.v2.components.RendererComponent;
import com.atlassian.renderer.v2.macro.MacroManager;
import com.atlassian.renderer.v2.plugin.RendererComponentModuleDescriptor;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decorates the original default {@link MacroRendererComponent} to allow configuration dependent macro rendering.
 */
public class MacroRendererComponentProxy implements RendererComponent {

    private MacroManager macroManager;

    private PluginAccessor pluginAccessor;

    /**
     * The decorated MacroRendererComponent.
     */
    private MacroRendererComponent macroRendererComponent;

    public boolean shouldRender(RenderMode renderMode) {
        // Returning false outside Scroll rendering makes the host renderer skip this component.
        // render itself does no such check.
        if (ScrollRenderContext.isRenderedForScroll()) {
            return getMacroRendererComponent().shouldRender(renderMode);
        } else {
            return false;
        }
    }

    public String render(String text, RenderContext renderContext) {
        return getMacroRendererComponent().render(text, renderContext);
    }

    private SubRenderer getSubRenderer() {

        // Use the sub renderer of the first enabled MacroRendererComponent, otherwise build one from the components
        List<RendererComponentModuleDescriptor> modules = getPluginAccessor().getEnabledModuleDescriptorsByClass(
                RendererComponentModuleDescriptor.class);
        // Descriptors are sorted by weight, so the first MacroRendererComponent found is the one
        // that would normally run first.
        Collections.sort(modules, new WeightedDescriptorComparator());
        List<RendererComponent> components = new ArrayList<RendererComponent>(modules.size());
        for (RendererComponentModuleDescriptor rendererComponentModuleDescriptor : modules) {
            RendererComponent rendererComponent = rendererComponentModuleDescriptor.getModule();
            components.add(rendererComponent);

            // This class is not itself a MacroRendererComponent, so it cannot pick itself. The
            // components collected so far are discarded once a match is found.
            if (rendererComponent instanceof MacroRendererComponent) {
                MacroRendererComponent macroRendererComponent = (MacroRendererComponent) rendererComponent;
                return macroRendererComponent.getSubRenderer();
            }
        }

        // The fallback builds a renderer from every enabled component, which can include this
        // proxy.
        return new V2SubRenderer(new V2Renderer(components));
    }

    /**
     * Returns the decorated and enriched MacroRendererComponent. If Spring is not yet initialized, using this call may
     * fail. Preferrable use the setter method or global instance variable.
     *
     * @return the MacroRendererComponent
     */
    public MacroRendererComponent getMacroRendererComponent() {

        // Built once and cached. A component set through setMacroRendererComponent is used as
        // given, without the proxying macro manager.
        if (macroRendererComponent == null) {
            // Building the component needs both the macro manager and the plugin accessor, so it
            // may fail before the container is ready.
            macroRendererComponent = new MacroRendererComponent(new MacroManagerProxy(getMacroManager()), getSubRenderer());
        }
        return macroRendererComponent;
    }

    public void setMacroRendererComponent(MacroRendererComponent macroRendererComponent) {
        this.macroRendererComponent = macroRendererComponent;
    }

    public MacroManager getMacroManager() {
        // The lookup runs only while no macro manager is set, and its result is then cached.
        if (macroManager == null) {
            macroManager = (MacroManager) ContainerManager.getComponent("macroManager");
        }
        return macroManager;
    }

    public void setMacroManager(MacroManager macroManager) {
        this.macroManager = macroManager;
    }

    public PluginAccessor getPluginAccessor() {
        // Same lazy container lookup as for the macro manager.
        if (pluginAccessor == null) {
            pluginAccessor = (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
        }
        return pluginAccessor;
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }
}
