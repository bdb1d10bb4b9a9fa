/*
 * Renders Velocity templates with an engine chosen per template id and cached as an attribute of
 * the current HTTP request. getEngine looks up the request, reuses a cached engine or calls
 * createEngine, and stores the new engine under a key built from the id. createEngine picks the
 * class loaders that VelocityEngineFactory uses to find template files. Markup fragments bypass
 * this cache and are rendered by Confluence's VelocityUtils.
 */
package com.k15t.scroll.confluence.templaterenderer;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.k15t.scroll.confluence.model.export.ExportInterruptedException;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.util.ScrollExtensionUtil;
import com.k15t.scroll.core.templaterenderer.RenderingException;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A {@link TemplateRenderer} implementation that stores the Velocity engine in the HTTP request, so that the engine is
 * created only once per request and then reused.
 */
@Component
public class CachingTemplateRenderer implements TemplateRenderer {

    private static final Logger logger = LoggerFactory.getLogger(CachingTemplateRenderer.class);

    /**
     * Base of the request attribute names. The template id is appended, so each id gets its own
     * engine within one request.
     */
    private static final String
            VELOCITY_ENGINE_KEY =
            CachingTemplateRenderer.class.getName() + ":velocity-engine";

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Autowired
    private PluginAccessor pluginAccessor;

    public CachingTemplateRenderer() {
    }

    @Override
    public void render(String scrollTemplateId, String templateLocation, Map<String, Object> parameters,
                       Writer writer) throws RenderingException, IOException {

        try {
            VelocityContext context = new VelocityContext(parameters);
            // Templates are always read as UTF-8, whatever the encoding set on the engine.
            Template template = getEngine(scrollTemplateId).getTemplate(templateLocation, "UTF-8");
            template.merge(context, writer);

        } catch (IOException e) {
            throw e;

        } catch (MethodInvocationException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ExportInterruptedException) {
                throw (ExportInterruptedException) cause;
            } else {
                throw new RenderingException(cause);
            }
        } catch (Exception e) {
            throw new RenderingException(e);
        }
    }

    private VelocityEngine getEngine(@Nullable String scrollTemplateId) throws Exception {

        // Outside a request there is nowhere to cache an engine. In that case Confluence's shared
        // engine is used, and the template id has no effect.
        HttpServletRequest request = new StaticHttpContext().getRequest();

        if (request == null) {
            logger.warn("No request found. Falling back on Velocity engine from Confluence.");
            return VelocityUtils.getVelocityEngine();
        }

        // A null id still gives a valid key ending in ":null", so templates without an id share
        // one cached engine per request.
        String engineKey = VELOCITY_ENGINE_KEY + ":" + scrollTemplateId;
        VelocityEngine engine = getRequestAttribute(request, engineKey, VelocityEngine.class);
        if (engine == null) {
            engine = createEngine(scrollTemplateId);
            request.setAttribute(engineKey, engine);
        }

        return engine;
    }

    private <T> T getRequestAttribute(HttpServletRequest request, String key, Class<T> type) {

        Object value = request.getAttribute(key);

        // A missing attribute, or one of another type, gives null, which makes the caller create
        // and store a new engine.
        return type.isInstance(value) ? (T) value : null;
    }

    private VelocityEngine createEngine(@Nullable String scrollTemplateId) {

        ClassLoader exporterClassLoader = getClass().getClassLoader();

        // An id containing ':' is taken as a plugin module's complete key. If it also starts with
        // this plugin's key and ':', it belongs to this plugin.
        boolean isPluginTemplate = StringUtils.contains(scrollTemplateId, ':');
        boolean isPluginLocalModule = StringUtils.startsWith(scrollTemplateId, scrollProductInfoProvider.getPluginKey() + ":");

        // A template from another plugin loads files through that plugin's class loader first,
        // then through this plugin's. If its module cannot be found, only this plugin's loader is
        // used.
        if (isPluginTemplate && !isPluginLocalModule) {
            ModuleDescriptor<Object> md = ScrollExtensionUtil.getModuleDescriptorByCompleteKey(pluginAccessor,
                    scrollTemplateId);
            if (md != null) {
                return VelocityEngineFactory.createEngine(md.getPlugin().getClassLoader(), exporterClassLoader);
            } else {
                logger.warn("Could not find class loader for plugin template '{}'. Defaulting to exporter class loader.",
                        scrollTemplateId);
                return VelocityEngineFactory.createEngine(exporterClassLoader, null);
            }
        } else {
            // Ids without ':' and this plugin's own modules need only this plugin's class loader.
            return VelocityEngineFactory.createEngine(exporterClassLoader, null);
        }
    }

    @Override
    public String render(String velocityMarkup, Map<String, Object> parameters) throws RenderingException {

        try {
            // Fragments use Confluence's Velocity rendering and not a cached engine. Any failure
            // is wrapped in RenderingException.
            return VelocityUtils.getRenderedContent(velocityMarkup, parameters);
        } catch (Exception e) {
            throw new RenderingException(e);
        }
    }

}
