package com.k15t.scroll.confluence.web.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB wrapper for a started task; the client polls the task's status and result by this id.
 */
@XmlRootElement(name = "JaxbTask")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbTask {

    @XmlElement
    public String id;

    /**
     * For JAXB.
     */
    public JaxbTask() {
    }

    public JaxbTask(String taskId) {
        this.id = taskId;
    }
}
