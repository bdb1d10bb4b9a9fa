// Stand-in for the host's (Atlassian template renderer's) API: implementation of com.atlassian.templaterenderer.TemplateRenderer.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders with a Velocity engine that loads templates (UTF-8) from the class path. */
public class VelocityTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine velocityEngine = new VelocityEngine();

    public VelocityTemplateRenderer() {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        properties.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
        velocityEngine.init(properties);
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
        try {
            velocityEngine.mergeTemplate(templateName, "UTF-8", new VelocityContext(context), writer);
        } catch (VelocityException e) {
            throw new RenderingException(e);
        }
        writer.flush();
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) throws RenderingException {
        StringWriter writer = new StringWriter();
        try {
            velocityEngine.evaluate(new VelocityContext(context), writer, "fragment", fragment);
        } catch (VelocityException e) {
            throw new RenderingException(e);
        }
        return writer.toString();
    }
}
