// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Streams the original resource as UTF-8 text through {@link #transform(CharSequence)}. */
public abstract class CharSequenceDownloadableResource implements DownloadableResource {

    private final DownloadableResource originalResource;

    protected CharSequenceDownloadableResource(DownloadableResource originalResource) {
        this.originalResource = originalResource;
    }

    @Override
    public void streamResource(OutputStream out) throws IOException {
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        originalResource.streamResource(original);
        CharSequence transformed = transform(new String(original.toByteArray(), StandardCharsets.UTF_8));
        out.write(transformed.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected abstract CharSequence transform(CharSequence originalContent);
}
