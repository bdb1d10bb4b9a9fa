/*
 * Produces marker strings for templates instead of rendered content: a template path enclosed
 * between two copies of DEFERRED_REPLACEMENT_PLACEHOLDER. No template is read here. tempFolder is
 * only used to check that a requested template exists and to build log messages.
 */
package com.k15t.scroll.text.exporter;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplacementWrapper {

    public static final String DEFERRED_REPLACEMENT_PLACEHOLDER = "QER33G@$%TE234234GR@%G@!#$@RF";

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    private String defaultTemplatePath = null;

    /**
     * folder where the resolved templates can be found.
     */
    private File tempFolder = null;

    public ReplacementWrapper(String defaultTemplatePath, File tempFolder) {
        this.defaultTemplatePath = defaultTemplatePath;
        this.tempFolder = tempFolder;
    }

    public String render() {
        if(logger.isDebugEnabled()){
            logger.debug("Trying to render with default template path. (temp folder: "+tempFolder.getAbsolutePath()+")");
        }
        // For a default path "a.vm" the result is marker, then "a.vm", then marker. A null default
        // puts "null" between the markers.
        return DEFERRED_REPLACEMENT_PLACEHOLDER + defaultTemplatePath + DEFERRED_REPLACEMENT_PLACEHOLDER;
    }
    
    public String render(String templatePath) {
        if(logger.isDebugEnabled()){
            logger.debug("Trying to render with template "+templatePath+". (temp folder: "+tempFolder.getAbsolutePath()+")");
        }
    	// fall back to the default template if the given one cannot be read
    	File template = new File(this.tempFolder, templatePath);
    	// The path is resolved relative to tempFolder. An unreadable or missing file falls back to
    	// the default path marker.
    	if(template.canRead()){
    		return DEFERRED_REPLACEMENT_PLACEHOLDER + templatePath + DEFERRED_REPLACEMENT_PLACEHOLDER;
    	} else {
    		return this.render();
    	}
    }

    @Override
    public String toString() {
        // Printing the object directly in a template gives the default template marker.
        return render();
    }

}
