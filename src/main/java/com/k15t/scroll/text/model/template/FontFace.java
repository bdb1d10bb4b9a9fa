/*
 * Holds one font file together with the family, style, weight and file suffix that name it.
 * createFontFileName builds the output file name from those parts, while equals and hashCode judge
 * identity by family, style and weight only. As a result, FontFamily's HashSet treats two faces
 * that differ only in suffix or file as one.
 */
package com.k15t.scroll.text.model.template;

import com.k15t.scroll.core.io.Resource;

/**
 * Declares a font face for a specific font family.
 */
public class FontFace {

    private String fontFamilyName;
    private String fontWeight;
    private String fontStyle;
    private String fontTypeSuffix;
    private Resource fontFile;

    private FontFace() {

    }

    /**
     * Style comes before weight here, the reverse of the field order, so swapping the two
     * arguments changes both identity and file name.
     */
    public FontFace(String fontFamilyName, String fontStyle, String fontWeight, String fontTypeSuffix, Resource fontFile) {
        this.fontFamilyName = fontFamilyName;
        this.fontFile = fontFile;
        this.fontStyle = fontStyle;
        this.fontTypeSuffix = fontTypeSuffix;
        this.fontWeight = fontWeight;
    }

    /**
     * For example, family "Open", style "italic", weight "700" and suffix "ttf" give
     * "Open-italic-700.ttf"; a null part appears as the text "null".
     */
    public String createFontFileName() {
        return fontFamilyName + "-" + fontStyle + "-" + fontWeight + "." + fontTypeSuffix;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FontFace fontFace = (FontFace) o;

        // Two null values count as equal, and neither fontTypeSuffix nor fontFile is compared.
        if (fontFamilyName != null ? !fontFamilyName.equals(fontFace.fontFamilyName) : fontFace.fontFamilyName != null) {
            return false;
        }
        if (fontStyle != null ? !fontStyle.equals(fontFace.fontStyle) : fontFace.fontStyle != null) {
            return false;
        }
        if (fontWeight != null ? !fontWeight.equals(fontFace.fontWeight) : fontFace.fontWeight != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal faces hash alike; a null
        // field adds 0.
        int result = fontFamilyName != null ? fontFamilyName.hashCode() : 0;
        result = 31 * result + (fontWeight != null ? fontWeight.hashCode() : 0);
        result = 31 * result + (fontStyle != null ? fontStyle.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FontFace{" +
                "fontFamilyName='" + fontFamilyName + '\'' +
                ", fontWeight='" + fontWeight + '\'' +
                ", fontStyle='" + fontStyle + '\'' +
                ", fontFile=" + fontFile +
                '}';
    }

    public String getFontFamilyName() {
        return fontFamilyName;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public Resource getFontFile() {
        return fontFile;
    }
}
