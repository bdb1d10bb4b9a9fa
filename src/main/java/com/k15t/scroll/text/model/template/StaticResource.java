package com.k15t.scroll.text.model.template;

import com.k15t.scroll.core.io.Resource;

import java.util.Map;

/**
 * Represents static resources that are needed by Text templates to generate documents. For example images,
 * stylesheet, header images, etc.
 * <p>
 * It is a container for the Resource and a targetLocation that tells where to put this resource in the output.
 * </p>
 *
 * @see com.k15t.scroll.core.io.Resource
 */
public interface StaticResource {

    /**
     * If this parameter is set, the related static resource needs rendering.
     */
    String PARAM_NEEDS_RENDERING = "needsRendering";

    /**
     * If this argument is set, the related static resource will only be used if the conversion user agent is set to
     * Internet Explorer.
     */
    String PARAM_IE_ONLY = "ieonly";

    /**
     * Value of this parameter is the type of media to which the related document will be applied. The value of this
     * argument should comply with the value of a HTML tag <i>media</i> attribute.
     */
    String PARAM_MEDIA = "media";

    /**
     * Returns the value associated with the argument name given as parameter.
     *
     * @param parameterName the related parameter name
     * @return the associated value or <i>null</i> if none is set
     */
    String getParameterValue(String parameterName);

    /**
     * Returns a map holding the key/value pairs of all parameters related to this resource.
     *
     * @return the associated arguments or <i>null</i> if none are set
     */
    Map<String, String> getParameters();

    /**
     * The value of this string holds the information about where to put the resource in the build output.
     *
     * @return the target location string
     */
    String getTargetLocation();

    /**
     * Returns the resource
     */
    Resource getResource();


}
