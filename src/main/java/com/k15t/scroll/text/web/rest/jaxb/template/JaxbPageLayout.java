/*
 * Describes a page layout for JAXB binding: a page size, margin and padding kept as CSS text, plus
 * a map of margin boxes keyed by string. The public no-argument constructor and the setters let it
 * be filled field by field, while the four-argument constructor sets everything at once.
 */
package com.k15t.scroll.text.web.rest.jaxb.template;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JaxbPageLayout")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbPageLayout {

    /**
     * Starts as an empty map, so a layout built with the no-argument constructor has no margin
     * boxes rather than null. The constructor and setMarginBoxes replace it with the caller's map
     * itself.
     */
    @XmlElement
    private Map<String, JaxbMarginBox> marginBoxes = new HashMap<>();
    @XmlElement
    private String cssSize;
    @XmlElement
    private String cssMargin;
    @XmlElement
    private String cssPadding;

    public JaxbPageLayout() {
    }

    public JaxbPageLayout(Map<String, JaxbMarginBox> marginBoxes, String cssSize, String cssMargin, String cssPadding) {
        this.marginBoxes = marginBoxes;
        this.cssSize = cssSize;
        this.cssMargin = cssMargin;
        this.cssPadding = cssPadding;
    }

    /**
     * Prints marginBoxes through the map's own toString, which calls toString on each
     * JaxbMarginBox value.
     */
    @Override
    public String toString() {
        return "JaxbPageLayout{" +
                "cssSize='" + cssSize + '\'' +
                ", cssMargin='" + cssMargin + '\'' +
                ", cssPadding='" + cssPadding + '\'' +
                ", marginBoxes=" + marginBoxes +
                '}';
    }

    public Map<String, JaxbMarginBox> getMarginBoxes() {
        return marginBoxes;
    }

    public void setMarginBoxes(Map<String, JaxbMarginBox> marginBoxes) {
        this.marginBoxes = marginBoxes;
    }

    public String getCssSize() {
        return cssSize;
    }

    public void setCssSize(String cssSize) {
        this.cssSize = cssSize;
    }

    public String getCssMargin() {
        return cssMargin;
    }

    public void setCssMargin(String cssMargin) {
        this.cssMargin = cssMargin;
    }

    public String getCssPadding() {
        return cssPadding;
    }

    public void setCssPadding(String cssPadding) {
        this.cssPadding = cssPadding;
    }
}
