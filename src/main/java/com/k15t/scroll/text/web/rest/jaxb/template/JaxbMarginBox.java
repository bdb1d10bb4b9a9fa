package com.k15t.scroll.text.web.rest.jaxb.template;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The content of one page margin box. The box's name is its key in the page layout's map, so only
 * the content is held here.
 */
@XmlRootElement(name = "JaxbMarginBox")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbMarginBox {

    @XmlElement
    private String content;

    public JaxbMarginBox() {
    }

    public JaxbMarginBox(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "JaxbMarginBox{content='" + content + "'}";
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
