/*
 * Describes one export request: the root page id, the version, variant and language keys, and the
 * scheme to apply.
 */
package com.k15t.scroll.confluence.web.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JaxbExportSpec")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbExportSpec {

    /**
     * As a primitive long, this reads as 0 when the input omits it.
     */
    @XmlElement
    public long rootPageId;
    @XmlElement
    public String versionId;
    @XmlElement
    public String variantId;
    @XmlElement
    public String languageKey;
    /**
     * Nested scheme. It is not validated by this class.
     */
    @XmlElement
    public JaxbExportScheme exportScheme;

    @Override
    public String toString() {
        return "JaxbExportSpec [rootPageId=" + rootPageId + ", versionId=" + versionId + ", variantId=" + variantId
                + ", languageKey=" + languageKey + ", exportScheme=" + exportScheme + "]";
    }
}
