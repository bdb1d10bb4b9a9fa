/*
 * Persists one object per space, or one global object, in Bandana under a fixed key, serialized as
 * XStream XML. store writes the XML, or removes the key when given null; load reads it back and
 * deserializes it. Both go through getBandanaContext, which maps a null space to the global
 * context. The one-argument constructor leaves bandanaManager to container autowiring through
 * setBandanaManager, so it must be set before load or store is called.
 */
package com.k15t.scroll.confluence.util;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.spring.container.ContainerManager;
import com.thoughtworks.xstream.XStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BandanaUtil<T> {

    private final static Logger logger = LoggerFactory.getLogger(BandanaUtil.class);
    protected String bandanaKey;
    protected BandanaManager bandanaManager;
    protected XStream xStream;
    protected boolean lookUp;  // true if a global value acts as default, false if null is allowed.


    /**
     * Autowiring runs after the delegating constructor has stored a null manager, so the
     * container's setter injection replaces that null.
     */
    public BandanaUtil(String bandanaKey, boolean lookUp) {
        this(bandanaKey, lookUp, null);
        ContainerManager.autowireComponent(this);

    }

    public BandanaUtil(String bandanaKey, boolean lookUp, BandanaManager bandanaManager) {
        if (StringUtils.isBlank(bandanaKey)) {
            throw new IllegalArgumentException("Banana key cannot be blank.");
        }
        this.bandanaKey = bandanaKey;
        this.lookUp = lookUp;
        this.xStream = new XStream();
        this.bandanaManager = bandanaManager;
    }

    /**
     * Any stored value that is not a String, including a missing one, yields null; the cast to T
     * is unchecked, so a stored object of another type fails only where the caller uses it.
     */
    public T load(Space space) {
        Object xmlObj = this.bandanaManager.getValue(this.getBandanaContext(space), this.bandanaKey, this.lookUp);
        if (xmlObj instanceof String) {
            // Use this class's class loader so XStream can resolve the stored classes.
            this.xStream.setClassLoader(getClass().getClassLoader());

            return (T) this.xStream.fromXML((String) xmlObj);
        }
        else {
            return null;
        }
    }

    /**
     * Storing null deletes the key instead of writing it, so a later load returns null, or the
     * global value when lookUp is true.
     */
    public void store(T obj, Space space) {
        if (obj != null) {
            xStream.setClassLoader(this.getClass().getClassLoader());
            String xml = xStream.toXML(obj);
            this.bandanaManager.setValue(this.getBandanaContext(space), this.bandanaKey, xml);
        }
        else {
            this.bandanaManager.removeValue(this.getBandanaContext(space), this.bandanaKey);
        }
    }

    private BandanaContext getBandanaContext(Space space) {
        BandanaContext context = ConfluenceBandanaContext.GLOBAL_CONTEXT;
        if (space != null) {
            context = new ConfluenceBandanaContext(space);
        }
        return context;
    }

    public BandanaManager getBandanaManager() {
        return bandanaManager;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }
}
