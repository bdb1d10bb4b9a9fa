package com.k15t.scroll.text.model.template;

import com.k15t.scroll.core.io.Resource;

import java.util.Map;

/**
 * Default implementation of a {@link StaticResource}. The value set for {@code targetLocation} is the path to which
 * this static resource will be copied.
 */
public class DefaultStaticResource implements StaticResource {
    private final Resource source;
    private final String targetLocation;

    private final Map<String, String> parameters;

    /**
     * Constructs a new {@code DefaultStaticResource} from the given arguments.
     *
     * @param source         the {@code Resource} to add
     * @param targetLocation the path to which this resource should be copied
     * @param parameters     a {@code Map} containing the related parameters
     */
    public DefaultStaticResource(Resource source, String targetLocation, Map<String, String> parameters) {
        // The map is stored as given, not copied, so later changes made by the caller show through
        // getParameters and getParameterValue. It may be null.
        this.parameters = parameters;
        this.source = source;
        this.targetLocation = targetLocation;

    }

    /**
     * {@inheritDoc}
     *
     * @see com.k15t.scroll.text.model.template.StaticResource#getParameterValue(String key)
     */
    @Override
    public String getParameterValue(String key) {
        // A null parameter map counts as having no parameters, so lookups return null instead of
        // throwing.
        return parameters != null ? parameters.get(key) : null;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.k15t.scroll.text.model.template.StaticResource#getParameters()
     */
    @Override
    public Map<String, String> getParameters() {
        // May return null when the resource was built without parameters, so callers must check
        // before iterating.
        return parameters;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.k15t.scroll.text.model.template.StaticResource#getTargetLocation()
     */
    @Override
    public String getTargetLocation() {
        return targetLocation;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.k15t.scroll.text.model.template.StaticResource#getResource()
     */
    @Override
    public Resource getResource() {
        return source;
    }

    @Override
    public String toString() {
        return "DefaultStaticResource{" +
                "parameters=" + parameters +
                ", source=" + source +
                ", targetLocation='" + targetLocation + '\'' +
                '}';
    }
}
