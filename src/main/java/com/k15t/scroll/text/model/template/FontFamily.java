/*
 * Groups the font faces of one named family into a set, so faces equal by family, style and weight
 * are held only once.
 */
package com.k15t.scroll.text.model.template;

import java.util.HashSet;
import java.util.Set;

/**
 * Defines the font faces for a font family.
 */
public class FontFamily {

    String name;
    Set<FontFace> fontFaces = new HashSet<FontFace>();

    private FontFamily() {

    }

    public FontFamily(String name) {
        this.name = name;
    }

    /**
     * If an equal face is already held, the set keeps the existing one and ignores the new
     * instance.
     */
    public void addFontFace(FontFace fontFace){
        this.fontFaces.add(fontFace);
    }

    public void removeFontFace(FontFace fontFace){
        this.fontFaces.remove(fontFace);
    }

    @Override
    public String toString() {
        return "FontFamily{" +
                "fonts=" + fontFaces +
                ", name='" + name + '\'' +
                '}';
    }

    public Set<FontFace> getFontFaces() {
        return fontFaces;
    }

    public String getName() {
        return name;
    }
}
