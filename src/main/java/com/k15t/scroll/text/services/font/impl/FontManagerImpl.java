/*
 * Keeps the font configuration as one map from family name to FontFamily, serialized with XStream
 * to an XML string stored under a single global Bandana key. Every operation loads a fresh copy of
 * the whole map. The two mutating methods change that copy and write the whole map back, and they
 * are synchronized so that, within this instance, one load-change-store cycle cannot interleave
 * with another. Deleting a face also removes its font file from the server when the face is backed
 * by an attachment.
 */
package com.k15t.scroll.text.services.font.impl;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.k15t.scroll.confluence.io.AttachmentResource;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.text.model.template.FontFace;
import com.k15t.scroll.text.model.template.FontFamily;
import com.k15t.scroll.text.services.font.FontManager;
import com.thoughtworks.xstream.XStream;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FontManagerImpl implements FontManager {

    /**
     * Changing this key leaves the font configuration stored under the old key unread.
     */
    private static final String BANDANA_KEY = "scroll.pdf.font-config";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BandanaManager bandanaManager;

    @Autowired
    private AttachmentManager attachmentManager;

    @Override
    public synchronized void addFontFace(FontFace fontFace, Resource fontFile) {
        Map<String, FontFamily> fontFamilies = this.loadFontFamilyMap();

        String fontFamilyName = fontFace.getFontFamilyName();
        FontFamily fontFamily = fontFamilies.get(fontFamilyName);

        // The first face of a family creates the family, and the put below is what adds it to the
        // map.
        if (fontFamily == null) {
            fontFamily = new FontFamily(fontFamilyName);
        }

        fontFamily.addFontFace(fontFace);
        fontFamilies.put(fontFamilyName, fontFamily);
        this.storeFontFamilyMap(fontFamilies);
    }

    @Override
    public FontFamily getFontFamily(String familyName) {
        Map<String, FontFamily> fontFamilies = this.loadFontFamilyMap();
        return fontFamilies.get(familyName);
    }

    @Override
    public Collection<FontFamily> getFontFamilyList() {
        Map<String, FontFamily> fontFamilies = this.loadFontFamilyMap();
        // Returns the values of a freshly loaded copy, so changes to this collection are never
        // stored.
        return fontFamilies.values();
    }

    @Override
    public synchronized void deleteFontFace(String fontFamily, String fontStyle, String fontWeight) {
        Map<String, FontFamily> fontFamilies = this.loadFontFamilyMap();

        // delete the font
        FontFamily currentFamily = fontFamilies.get(fontFamily);
        if (currentFamily == null) {
            // Nothing is stored in this case, so the configuration is left unchanged.
            this.logger.info("Font family for font face does not exist. Doing nothing.");
            return;
        }

        // Probe face with only family, style and weight set; finding the stored face through
        // equals and removeFontFace depends on how FontFace compares these fields.
        FontFace fontFaceToDelete = new FontFace(fontFamily, fontStyle, fontWeight, "", null);

        for (FontFace fontFace : currentFamily.getFontFaces()) {
            // Only attachment-backed font files are removed from the server; other resource types
            // stay in place, while the face is still removed from the config.
            if (fontFace.equals(fontFaceToDelete) && fontFace.getFontFile() instanceof AttachmentResource) {
                // the font is used by an attachment -> try to delete the attachment
                Attachment attachment = null;
                try {
                    attachment = ((AttachmentResource) fontFace.getFontFile()).getAttachment();
                } catch (IllegalStateException e) {
                    // the attachment no longer exists, so there is nothing to delete
                    this.logger.warn("An attachment that is to be deleted no longer exists.", e);
                }
                if (attachment != null) {
                    this.attachmentManager.removeAttachmentFromServer(attachment);
                }
            }
        }

        currentFamily.removeFontFace(fontFaceToDelete);

        // Dropping empty families keeps getFontFamilyList from returning families that have no
        // faces.
        if (currentFamily.getFontFaces().size() == 0) {
            // remove family if no more faces
            fontFamilies.remove(fontFamily);
        }

        this.storeFontFamilyMap(fontFamilies);
    }

    @SuppressWarnings("unchecked")
    private Map<String, FontFamily> loadFontFamilyMap() {
        XStream xs = new XStream();

        Object mapAsObject = this.bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, BANDANA_KEY);

        // When nothing is stored yet, an empty mutable map is returned, so the first addFontFace
        // can put into it.
        if (mapAsObject == null) {
            return new HashMap<String, FontFamily>();
        }
        String mapAsString = (String) mapAsObject;
        return (Map<String, FontFamily>) xs.fromXML(mapAsString);
    }

    private void storeFontFamilyMap(Map<String, FontFamily> fontFamilies) {
        XStream xs = new XStream();
        String mapAsString = xs.toXML(fontFamilies);

        this.bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, BANDANA_KEY, mapAsString);
    }

}
