package com.k15t.scroll.core.extension.template;

import java.util.Set;

/**
 * An export template provides export specific computed or generated data to be used during the export.
 */
public interface Template extends Comparable<Template> {

    public String getId();

    public String getName();

    /**
     * The keys of the exporters this template can be used with.
     */
    public Set<String> getCompatibleExporterKeys();

}
