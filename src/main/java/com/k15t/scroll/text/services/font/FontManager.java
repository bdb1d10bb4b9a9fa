package com.k15t.scroll.text.services.font;

import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.text.model.template.FontFace;
import com.k15t.scroll.text.model.template.FontFamily;

import java.util.Collection;

/**
 * Keeps the font configuration, grouped by family name.
 */
public interface FontManager {

    /**
     * Adds a single {@link FontFace} to the font config.
     *
     * @param fontFace the {@link FontFace} which should be added
     */
    void addFontFace(FontFace fontFace, Resource fontFile);

    /**
     * Gets a {@link FontFamily} from the config.
     *
     * @param familyName the name of the family which should be returned
     * @return the {@link FontFamily} or <code>null</code>.
     */
    FontFamily getFontFamily(String familyName);

    /**
     * Gets all the font families from the config.
     *
     * @return a {@link Collection} of all the stored {@link FontFamily}s.
     */
    Collection<FontFamily> getFontFamilyList();

    /**
     * Deletes a {@link FontFace} from the config and deletes the corresponding
     * font file if necessary.
     *
     * @param fontFamily the font family to which the font face belongs
     * @param fontStyle the font style of the family
     * @param fontWeight the font weight of the family
     */
    void deleteFontFace(String fontFamily, String fontStyle, String fontWeight);
}
