package com.k15t.scroll.confluence.io;

/**
 * Describes a individual export configuration. A ResourceLoadingConfig can
 * either be {@link Type#AUTO} (the default), {@link Type#CONFIGURED} or
 * {@link Type#DIRECT}
 *
 */
public class ResourceLoadingConfig {

    private Type type;
    private String configuredUrl;

    public static enum Type {
        AUTO, CONFIGURED, DIRECT
    }

    /**
     * Creates a new export config.
     * 
     * @param configuredUrl configured url
     * @param type type of configuration
     */
    public ResourceLoadingConfig(Type type, String configuredUrl) {
        // Both values are stored as given, without defaulting or validation, so null type and null
        // url are kept.
        super();

        this.type = type;
        this.configuredUrl = configuredUrl;
    }

    /**
     * @return the type
     */
    public Type getType() {
        return this.type;
    }

    /**
     * @return the configuredUrl
     */
    public String getConfiguredUrl() {
        return this.configuredUrl;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Example output: "ResourceLoadingConfig{type=DIRECT, configuredUrl='null'}" when no url
        // is set.
        return String.format("ResourceLoadingConfig{type=%s, configuredUrl='%s'}", this.type, this.configuredUrl);
    }
}
