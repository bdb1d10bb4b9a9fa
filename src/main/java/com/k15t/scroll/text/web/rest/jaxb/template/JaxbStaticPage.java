/*
 * Holds one static page for JAXB binding (a name, a CSS id and its content as a string), with a
 * public no-argument constructor and a getter and setter for each field.
 */
package com.k15t.scroll.text.web.rest.jaxb.template;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JaxbStaticPage")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbStaticPage {

    @XmlElement
    private String name;
    @XmlElement
    private String cssId;
    @XmlElement
    private String content;

    public JaxbStaticPage() {
    }

    public JaxbStaticPage(String name, String cssId, String content) {
        this.name = name;
        this.cssId = cssId;
        this.content = content;
    }

    /**
     * Uses the label StaticPage rather than the class name, so log output for this type appears
     * under that prefix; the content is printed in full, however long it is.
     */
    @Override
    public String toString() {
        return "StaticPage [name=" + name + ", cssId=" + cssId + ", content=" + content + "]";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCssId() {
        return cssId;
    }

    public void setCssId(String cssId) {
        this.cssId = cssId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
