package com.k15t.scroll.confluence.io;

import com.atlassian.confluence.importexport.resource.DownloadResourceReader;
import com.k15t.scroll.core.io.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * {@code Resource} that uses the ConfluenceDownloadResourceReader.
 *
 */
public class ConfluenceDownloadResource implements Resource {

    private transient DownloadResourceReader downloadResourceReader;
    private String href;

    /**
     * Create a new ConfluenceDownloadResource for the given
     * {@link DownloadResourceReader}.
     *
     * @param downloadResourceReader
     *            the DownloadResourceReader that will be wrapped
     * @param href
     *            the location of the resource
     * @param parameters
     *            map of parameters appended to the location as query
     */
    public ConfluenceDownloadResource(DownloadResourceReader downloadResourceReader, String href,
            Map<String, String> parameters) {
        this.downloadResourceReader = downloadResourceReader;
        this.href = href;
        // Every parameter is prefixed with "&", then the first "&" becomes "?". For example, {a=1,
        // b=2} gives href + "?a=1&b=2", in map iteration order.
        StringBuffer hrefParameters = new StringBuffer();
        // A null map and an empty map both leave href unchanged.
        if (parameters != null) {
            for (String param : parameters.keySet()) {
                hrefParameters.append("&" + param + "=" + parameters.get(param));
            }
            this.href += StringUtils.replaceOnce(hrefParameters.toString(), "&", "?");
        }
    }

    /* (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getContentAsStream()
     */
    @Override
    public InputStream getContentAsStream() throws IOException {
        // The content comes only from the reader; href is used for getLocation alone.
        return this.downloadResourceReader.getStreamForReading();
    }

    /* (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getLocation()
     */
    @Override
    public String getLocation() {
        return this.href;
    }
}
