/*
 * Represents a whole text template for JAXB binding: its type, id, name and CSS, plus three
 * collections of parts built from the sibling JAXB types. These are static resources, page layouts
 * keyed by string, and static pages. Fields start with defaults (a customizable type and empty
 * collections), which the two-argument constructor keeps and the seven-argument constructor
 * replaces. Setters let each part be swapped after construction.
 */
package com.k15t.scroll.text.web.rest.jaxb.template;

import com.k15t.scroll.confluence.services.template.TemplateType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JaxbTextTemplate")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbTextTemplate {

    /**
     * Defaults to CustomizableTemplate. A template built from only an id and a name, or
     * unmarshalled without a type element, therefore still has a type, because field initializers
     * run in every constructor.
     */
    @XmlElement
    private TemplateType type = TemplateType.CustomizableTemplate;
    /**
     * nillable = true makes JAXB write a null id as an empty element marked xsi:nil instead of
     * leaving the element out.
     */
    @XmlElement(nillable = true)
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private List<JaxbStaticResource> staticResources = new ArrayList<JaxbStaticResource>();
    @XmlElement
    private Map<String, JaxbPageLayout> pageLayouts = new HashMap<String, JaxbPageLayout>();
    @XmlElement
    private List<JaxbStaticPage> staticPages = new ArrayList<JaxbStaticPage>();
    @XmlElement
    private String css;

    private JaxbTextTemplate() {
    }

    /**
     * Keeps the default type and the empty collections; css stays null.
     */
    public JaxbTextTemplate(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Stores the given collections themselves, not copies, so later changes by the caller show up
     * here. Any null argument replaces the matching default with null.
     */
    public JaxbTextTemplate(TemplateType type, String id, String name, List<JaxbStaticResource> staticResources,
                            Map<String, JaxbPageLayout> pageLayouts, List<JaxbStaticPage> staticPages, String css) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.staticResources = staticResources;
        this.pageLayouts = pageLayouts;
        this.staticPages = staticPages;
        this.css = css;
    }

    @Override
    public String toString() {
        // The type is printed in quotes like the string fields, using the enum constant's name.
        return "JaxbTextTemplate{" +
                "css='" + css + '\'' +
                ", id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", staticResources=" + staticResources +
                ", pageLayouts=" + pageLayouts +
                ", staticPages=" + staticPages +
                '}';
    }

    public String getCss() {
        return css;
    }

    public void setCss(String css) {
        this.css = css;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, JaxbPageLayout> getPageLayouts() {
        return pageLayouts;
    }

    public void setPageLayouts(Map<String, JaxbPageLayout> pageLayouts) {
        this.pageLayouts = pageLayouts;
    }

    public List<JaxbStaticPage> getStaticPages() {
        return staticPages;
    }

    public void setStaticPages(List<JaxbStaticPage> staticPages) {
        this.staticPages = staticPages;
    }

    public List<JaxbStaticResource> getStaticResources() {
        return staticResources;
    }

    public void setStaticResources(List<JaxbStaticResource> staticResources) {
        this.staticResources = staticResources;
    }

    public TemplateType getType() {
        return type;
    }

    public void setType(TemplateType type) {
        this.type = type;
    }
}
