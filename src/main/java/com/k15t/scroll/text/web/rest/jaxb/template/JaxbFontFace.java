/*
 * Holds one font face (family name, style, weight and the URL of its font file) as a JAXB-bound
 * value with read-only getters. Because the access type is NONE, only the four fields marked
 * @XmlElement are bound. With no setters, the values change only through the constructor or
 * through unmarshalling.
 */
package com.k15t.scroll.text.web.rest.jaxb.template;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JaxbFontFace")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbFontFace {

    @XmlElement
    private String fontFamilyName;
    @XmlElement
    private String fontStyle;
    @XmlElement
    private String fontWeight;
    @XmlElement
    private String fontFileUrl;

    /**
     * No-argument constructor for JAXB, which can call it reflectively even though it is private;
     * all fields stay null until unmarshalled.
     */
    private JaxbFontFace() {
    }

    public JaxbFontFace(String fontFamilyName, String fontStyle, String fontWeight, String fontFileUrl) {
        this.fontFamilyName = fontFamilyName;
        this.fontStyle = fontStyle;
        this.fontWeight = fontWeight;
        this.fontFileUrl = fontFileUrl;
    }

    @Override
    public String toString() {
        return "JaxbFontFace{" +
                "fontFamilyName='" + fontFamilyName + '\'' +
                ", fontStyle='" + fontStyle + '\'' +
                ", fontWeight='" + fontWeight + '\'' +
                ", fontFileUrl='" + fontFileUrl + '\'' +
                '}';
    }

    public String getFontFamilyName() {
        return fontFamilyName;
    }

    public String getFontFileUrl() {
        return fontFileUrl;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public String getFontWeight() {
        return fontWeight;
    }
}
