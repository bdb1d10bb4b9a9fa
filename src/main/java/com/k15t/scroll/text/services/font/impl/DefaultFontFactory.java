/*
 * Spring component that maps font model objects to and from their JAXB REST form. A font family
 * becomes a JaxbFontFamily by converting each of its faces in turn, and each face's file location
 * is made absolute by prefixing the Confluence global base URL. The reverse direction builds a
 * FontFace from the JAXB family name, style and weight plus an attachment, and takes the file type
 * from the attachment's file name.
 */
package com.k15t.scroll.text.services.font.impl;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.google.common.collect.Lists;
import com.k15t.scroll.confluence.io.AttachmentResource;
import com.k15t.scroll.text.model.template.FontFace;
import com.k15t.scroll.text.model.template.FontFamily;
import com.k15t.scroll.text.services.font.FontFactory;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbFontFace;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbFontFamily;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultFontFactory implements FontFactory {

    @Autowired
    SettingsManager settingsManager;


    @Override
    public JaxbFontFamily createJaxbFontFamily(FontFamily fontFamily) {
        String fontFamilyName = fontFamily.getName();
        List<JaxbFontFace> fontFaces = Lists.newArrayList();

        for (FontFace fontFace : fontFamily.getFontFaces()) {
            fontFaces.add(this.createJaxbFontFace(fontFace));
        }

        return new JaxbFontFamily(fontFamilyName, fontFaces);
    }

    private JaxbFontFace createJaxbFontFace(FontFace fontFace) {
        // The base URL is read again for each face and joined without adding a separator; e.g.
        // base URL "B" and file location "/f.ttf" give "B/f.ttf".
        String baseUrl = this.settingsManager.getGlobalSettings().getBaseUrl();
        String fontFamilyName = fontFace.getFontFamilyName();
        String fontFileUrl = baseUrl + fontFace.getFontFile().getLocation();
        String fontStyle = fontFace.getFontStyle();
        String fontWeight = fontFace.getFontWeight();
        return new JaxbFontFace(fontFamilyName, fontStyle, fontWeight, fontFileUrl);
    }


    @Override
    public FontFace createFontFace(JaxbFontFace jaxbFontFace, AttachmentResource fontFile) {
        String fontFamilyName = jaxbFontFace.getFontFamilyName();
        String fontStyle = jaxbFontFace.getFontStyle();
        String fontWeight = jaxbFontFace.getFontWeight();
        // Takes the text after the last dot: "Open.Sans.woff" gives "woff", and a name without a
        // dot gives an empty suffix.
        String fontTypeSuffix = StringUtils.substringAfterLast(fontFile.getAttachment().getFileName(), ".");
        return new FontFace(fontFamilyName, fontStyle, fontWeight, fontTypeSuffix, fontFile);
    }

}
