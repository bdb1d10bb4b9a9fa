// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.util.velocity.VelocityUtils.
package com.atlassian.confluence.util.velocity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.StringWriter;
import java.util.Map;

/** The host's Velocity engine (templates from the class path) and template rendering. */
public class VelocityUtils {

    private static VelocityEngine engine;

    /**
     * The engine is built on the first call, reads templates only from the class path and drops
     * Velocity's log; the host configures its engine itself.
     */
    public static synchronized VelocityEngine getVelocityEngine() {
        if (engine == null) {
            VelocityEngine created = new VelocityEngine();
            created.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
            created.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
            created.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
            created.init();
            engine = created;
        }
        return engine;
    }

    /** Renders the template text with the given context. */
    public static String getRenderedContent(String template, Map context) {
        StringWriter writer = new StringWriter();
        getVelocityEngine().evaluate(new VelocityContext(context), writer, "template", template);
        return writer.toString();
    }
}
