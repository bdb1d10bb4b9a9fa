package com.k15t.scroll.confluence.templaterenderer;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * A simple resource loader that loads templates from the configured class loader, falling back to the system class
 * loader.
 * <p>
 * A leading "/" is removed from the template location, because locations are expected to be "absolute" resource paths.
 */
public class ClasspathResourceLoader extends ResourceLoader {

    private ClassLoader classLoader;

    public ClasspathResourceLoader() {
        super();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void init(ExtendedProperties configuration) {

        Object obj = configuration.getProperty("classLoader");
        if (obj != null) {
            Validate.isInstanceOf(ClassLoader.class, obj, "The class loader provided in the configuration is not valid.");
            classLoader = (ClassLoader) obj;
        } else {
            classLoader = getClass().getClassLoader();
        }
    }

    @Override
    public InputStream getResourceStream(String source) throws ResourceNotFoundException {

        source = StringUtils.removeStart(source, "/");

        InputStream resource = classLoader.getResourceAsStream(source);

        if (resource == null) {
            resource = ClassLoader.getSystemClassLoader().getResourceAsStream(source);
        }

        return resource;
    }

    @Override
    public boolean isSourceModified(Resource resource) {

        return false;
    }

    @Override
    public long getLastModified(Resource resource) {

        return 0;
    }

}
