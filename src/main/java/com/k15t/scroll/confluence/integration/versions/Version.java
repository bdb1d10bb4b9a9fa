package com.k15t.scroll.confluence.integration.versions;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Scroll Versions version, as read from its JSON. The release date may be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Version {

    private static final Logger logger = LoggerFactory.getLogger(Version.class);

    private final String id;
    private final String name;
    private final String description;
    private final DateTime releaseDate;
    private final boolean archived;


    @JsonCreator
    public Version(@JsonProperty("id") String id, @JsonProperty("name") String name,
                   @JsonProperty("description") String description, @JsonProperty("releaseDate") DateTime releaseDate,
                   @JsonProperty("archived") boolean archived) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.releaseDate = releaseDate;
        this.archived = archived;
    }

    /**
     * Unknown fields are ignored; the release date may be given in milliseconds or ISO format. On any
     * parse failure the JSON is logged and the error is rethrown unchecked.
     */
    public static Version parseFromJson(String json) {
        try {
            return new ObjectMapper().readValue(json, Version.class);
        } catch (Exception e) {
            logger.error("Could not parse Version from JSON:\n" + json);
            throw new RuntimeException("Could not parse Version from JSON, check the log.", e);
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

    public DateTime getReleaseDate() {
        return releaseDate;
    }

    public boolean isArchived() {
        return archived;
    }

    @Override
    public String toString() {
        return "Version{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", releaseDate=" + releaseDate +
                ", archived=" + archived +
                '}';
    }
}
