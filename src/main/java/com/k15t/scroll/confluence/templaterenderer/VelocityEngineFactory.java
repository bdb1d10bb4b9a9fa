/*
 * Builds and initializes a new Velocity engine. The engine loads templates through
 * ClasspathResourceLoader using a primary class loader and, optionally, a second one. The primary
 * loader defaults to this class's loader when null. The second loader is added as a later loader
 * only when it is non-null and differs from the given primary. Any failure during setup or
 * initialization is rethrown as an unchecked RuntimeException.
 */
package com.k15t.scroll.confluence.templaterenderer;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.Log4JLogChute;

public class VelocityEngineFactory {

    private static final ClassLoader DEFAULT_CLASS_LOADER = VelocityEngineFactory.class.getClassLoader();

    public static VelocityEngine createEngine(@Nullable ClassLoader classLoader,
                                              @Nullable ClassLoader fallbackClassLoader) {

        try {
            VelocityEngine engine = new VelocityEngine();

            // Templates may define inline macros. These are not limited to the template that
            // defines them and cannot override global macros.
            engine.setProperty("velocimacro.permissions.allow.inline", true);
            engine.setProperty("velocimacro.permissions.allow.inline.local.scope", false);
            engine.setProperty("velocimacro.permissions.allow.inline.to.replace.global", false);
            engine.setProperty("velocimacro.max.depth", -1);

            engine.setProperty("input.encoding", "UTF-8");
            engine.setProperty("output.encoding", "UTF-8");

            engine.setProperty("resource.manager.defaultcache.size", 0);

            engine.setProperty("runtime.log.logsystem.class", Log4JLogChute.class.getName());
            engine.setProperty("runtime.log.logsystem.log4j.logger", "velocity");

            engine.setProperty("classpath.resource.loader.description", "Classpath Resource Loader");
            engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
            // The class loader object is passed through the engine configuration, where
            // ClasspathResourceLoader.init reads it as the "classLoader" property.
            engine.setProperty("classpath.resource.loader.classLoader",
                    ObjectUtils.defaultIfNull(classLoader, DEFAULT_CLASS_LOADER));
            engine.setProperty("classpath.resource.loader.cache", true);

            // The comparison uses the raw argument. With a null primary and a non-null fallback,
            // the fallback is still added behind the default loader.
            if (fallbackClassLoader != null && classLoader != fallbackClassLoader) {
                engine.setProperty("fallbackClasspath.resource.loader.description",
                        "Fallback Classpath Resource Loader");
                engine.setProperty("fallbackClasspath.resource.loader.class", ClasspathResourceLoader.class.getName());
                engine.setProperty("fallbackClasspath.resource.loader.classLoader", fallbackClassLoader);
                engine.setProperty("fallbackClasspath.resource.loader.cache", true);

                // Loaders are tried in the listed order, so the primary loader wins when both can
                // provide the same path.
                engine.setProperty("resource.loader", "classpath,fallbackClasspath");

            } else {
                engine.setProperty("resource.loader", "classpath");
            }

            initEngine(engine);

            return engine;

        } catch (Exception e) {
            throw new RuntimeException("Failed to create Velocity engine.", e);
        }
    }

    private static void initEngine(VelocityEngine engine) throws Exception {

        // During init the thread's context class loader is set to this class's loader. Class names
        // configured above are then resolved against this plugin. The original loader is restored
        // in finally, even when init fails.
        ClassLoader originalContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(VelocityEngineFactory.class.getClassLoader());
            engine.init();
        } finally {
            Thread.currentThread().setContextClassLoader(originalContextClassLoader);
        }
    }
}
