/*
 * Copies the logo of a space, or the global logo, into a work directory as a file and returns that
 * file name, or an empty string when settings switch the logo off. getLogoResource picks the
 * source: the site logo attachment on Confluence 5 or later when no space key is given, otherwise
 * the space or global SpaceLogo fetched through the download resource factory. If that yields no
 * stream, a bundled default image is used instead. Failures while reading the fallback or writing
 * the file end in a RuntimeException.
 */
package com.k15t.scroll.confluence.services.exporter.impl;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.setup.settings.SpaceSettings;
import com.atlassian.confluence.spaces.SpaceLogo;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.scroll.confluence.io.AttachmentResource;
import com.k15t.scroll.confluence.services.download.ConfluenceDownloadResourceFactory;
import com.k15t.scroll.confluence.util.ConfluenceUtil;
import com.k15t.scroll.core.io.Resource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceLogoHelper {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceLogoHelper.class);

    @Autowired
    private SpaceManager spaceManager;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private AttachmentManager attachmentManager;

    @Autowired
    private ConfluenceDownloadResourceFactory confluenceDownloadResourceFactory;

    /**
     * Prepares the space logo.
     * 
     * @param spaceKey {@link String} the space key
     * @param workDirectory {@link File} the target directory
     * @return The name of the logo file that was created.
     */
    public String prepareSpaceLogo(String spaceKey, File workDirectory) {
        return isSpaceLogoDisabled(spaceKey) ? "" : prepareLogo(spaceKey, workDirectory, "spacelogo.png");
    }

    private boolean isSpaceLogoDisabled(String spaceKey) {
        SpaceSettings spaceSettings = settingsManager.getSpaceSettings(spaceKey);
        // Missing space settings count as disabled, so an unknown space key returns '' without
        // touching the work directory.
        return spaceSettings != null ? spaceSettings.isDisableLogo() : true;
    }

    /**
     * Prepares the global logo
     * 
     * @param workDirectory {@link File} the target directory
     * @return The name of the logo file that was created.
     */
    public String prepareGlobalLogo(File workDirectory) {
        // The null space key selects the global branch in getLogoResource.
        return isGlobalLogoDisabled() ? "" : prepareLogo(null, workDirectory, "globallogo.png");
    }

    private boolean isGlobalLogoDisabled() {
        return settingsManager.getGlobalSettings().isDisableLogo();
    }

    private String prepareLogo(String spaceKey, File workDirectory, String logoFilename) {
        InputStream input = null;

        try {
            input = getLogoInputStream(spaceKey);
            if (input == null) {
                // A null stream from the configured logo, including any error swallowed in
                // getLogoResource, switches to the default image.
                input = getFallbackLogo();
            }
            writeToFile(input, workDirectory, logoFilename);
            return logoFilename;
        } catch (IOException e) {
            throw new RuntimeException("Could not copy logo.", e);
        } finally {
            // Closes whichever stream ended up in input, the configured one or the fallback.
            IOUtils.closeQuietly(input);
        }
    }

    public InputStream getLogoInputStream(String spaceKey) throws IOException {
        Resource resource = getLogoResource(spaceKey);
        return resource != null ? resource.getContentAsStream() : null;
    }

    public Resource getLogoResource(String spaceKey) {
        try {
            // On Confluence 5 and later a blank key reads the logo attachment directly instead of
            // going through SpaceLogo.
            if (ConfluenceUtil.isConfluence5OrLater() && StringUtils.isBlank(spaceKey)) {
                return getConfluence5GlobalLogo();
            }

            SpaceLogo logo = StringUtils.isNotBlank(spaceKey) ? spaceManager.getLogoForSpace(spaceKey) : spaceManager.getLogoForGlobalcontext();
            if (logo == null) { return null; }

            // Resolved as a system-local resource for the current thread's user, so the download
            // path is rewritten to lie under the base URL's context path.
            return confluenceDownloadResourceFactory.createSystemLocalResource(AuthenticatedUserThreadLocal.getUsername(),
                    logo.getDownloadPath());
        } catch (Exception e) {
            // Any failure, including unauthorized or not-found errors, is logged and mapped to
            // null so that prepareLogo takes the fallback.
            logger.warn("Could not load space logo of space '" + spaceKey + "'.", e);
            return null;
        }
    }

    /**
     * Reads the global logo from the attachment manager (Confluence 5 and later have the global logo attached to the
     * global description)
     */
    private Resource getConfluence5GlobalLogo() {
        // The attachment named 'atl.site.logo' on the global description; null when there is none.
        Attachment logo = attachmentManager.getAttachment(settingsManager.getGlobalDescription(), "atl.site.logo");
        return logo != null ? new AttachmentResource(logo) : null;
    }

    private InputStream getFallbackLogo() {
        String address = "/images/logo/confluence_48_white.png";
        try {
            Resource resource =
                    confluenceDownloadResourceFactory.createSystemLocalResource(AuthenticatedUserThreadLocal.getUsername(), address);
            // Unlike getLogoResource, a failure here is not swallowed: it becomes a
            // RuntimeException naming the address.
            return resource != null ? resource.getContentAsStream() : null;
        } catch (Exception e) {
            throw new RuntimeException("Cannot find default logo '" + address + "'", e);
        }
    }

    private void writeToFile(InputStream logoData, File workDirectory, String relativeLogoFilename) {
        OutputStream output = null;
        try {
            File logoFile = new File(workDirectory, relativeLogoFilename);
            output = new BufferedOutputStream(new FileOutputStream(logoFile));
            // The file is created or overwritten in workDirectory; logoData stays open here and is
            // closed by the caller.
            IOUtils.copy(logoData, output);
        } catch (Exception e) {
            throw new RuntimeException("Could not copy logo.", e);
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

}
