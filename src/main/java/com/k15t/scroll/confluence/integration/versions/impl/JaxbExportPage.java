/*
 * Holds one node of the exported page tree as returned in JSON, with children nested as further
 * nodes of the same type. Jackson fills the public fields by name and skips properties not
 * declared here, so extra fields in the response do not fail parsing, while absent ones stay null.
 */
package com.k15t.scroll.confluence.integration.versions.impl;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson object for page tree JSON data from Scroll Versions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JaxbExportPage {

    private static final Logger logger = LoggerFactory.getLogger(JaxbExportPage.class);

    @JsonProperty
    public String pageId;

    @JsonProperty
    public String displayTitle;

    @JsonProperty
    public String pageKey;

    @JsonProperty
    public String permaLink;

    @JsonProperty
    public String workflowState;

    @JsonProperty
    public String workflowStateI18nKey;

    @JsonProperty
    public String scrollPageId;

    /**
     * Null when the JSON has no children property; the connector treats that as a leaf.
     */
    @JsonProperty
    public List<JaxbExportPage> children;


    /**
     * Parses with a fresh mapper; on any failure it logs the whole raw JSON at error level and
     * throws an unchecked RuntimeException that wraps the cause.
     */
    public static JaxbExportPage parseFromJson(String json) {
        ObjectMapper mapper = new ObjectMapper();
        JaxbExportPage result = null;
        try {
            result = mapper.readValue(json, JaxbExportPage.class);
        }
        catch (Exception e) {
            logger.error("Could not parse JaxbExportPage from JSON:\n" + json);
            throw new RuntimeException("Could not parse JaxbExportPage from JSON, check the log.", e);
        }
        return result;
    }

    @Override
    public String toString() {
        return "JaxbExportPage{" +
                "pageId='" + pageId + '\'' +
                ", displayTitle='" + displayTitle + '\'' +
                ", pageKey='" + pageKey + '\'' +
                ", permaLink='" + permaLink + '\'' +
                ", workflowState='" + workflowState + '\'' +
                ", workflowStateI18nKey='" + workflowStateI18nKey + '\'' +
                ", scrollPageId='" + scrollPageId + '\'' +
                ", children=" + children +
                '}';
    }

}
