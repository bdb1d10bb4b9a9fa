/*
 * Holds one Scroll Versions variant as an immutable value read from JSON. parseFromJson hands the
 * text to Jackson, which builds the object through the annotated constructor; the getters and
 * toString only read the final fields.
 */
package com.k15t.scroll.confluence.integration.versions;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Scroll Versions variant, as read from its JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Variant {

    private static final Logger logger = LoggerFactory.getLogger(Variant.class);

    private final String id;
    private final String name;
    private final String description;
    private final boolean isPublic;
    private final boolean isDefault;


    /**
     * The JSON keys "public" and "default" are Java keywords, so the annotations map them to the
     * isPublic and isDefault parameters.
     */
    @JsonCreator
    public Variant(@JsonProperty("id") String id, @JsonProperty("name") String name,
                   @JsonProperty("description") String description, @JsonProperty("public") boolean isPublic,
                   @JsonProperty("default") boolean isDefault) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isPublic = isPublic;
        this.isDefault = isDefault;
    }

    /**
     * Unknown fields are ignored. On any parse failure the JSON is logged and the error is rethrown
     * unchecked.
     */
    public static Variant parseFromJson(String json) {
        try {
            // A new mapper is made on each call, so no mapper state is shared between parses.
            return new ObjectMapper().readValue(json, Variant.class);
        } catch (Exception e) {
            // The whole JSON text goes into the error log before the rethrow, so the exception's
            // message does not need to carry it.
            logger.error("Could not parse Variant from JSON:\n" + json);
            throw new RuntimeException("Could not parse Variant from JSON, check the log.", e);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String toString() {
        return "Variant{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", isPublic=" + isPublic +
                ", isDefault=" + isDefault +
                '}';
    }
}
