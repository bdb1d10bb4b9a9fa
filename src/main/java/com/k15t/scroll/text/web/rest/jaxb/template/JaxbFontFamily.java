/*
 * Groups a font family's faces under its name for JAXB binding; both public fields are bound and
 * can be read or written directly.
 */
package com.k15t.scroll.text.web.rest.jaxb.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JaxbFontFamily")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbFontFamily {

    @XmlElement
    public String fontFamilyName;
    @XmlElement
    public List<JaxbFontFace> fontFaces = new ArrayList<>(0);

    private JaxbFontFamily() {
    }

    /**
     * Stores the given list itself, not a copy, in place of the empty default; passing null leaves
     * fontFaces null.
     */
    public JaxbFontFamily(String fontFamilyName, List<JaxbFontFace> fontFaces) {
        this.fontFamilyName = fontFamilyName;
        this.fontFaces = fontFaces;
    }

}
