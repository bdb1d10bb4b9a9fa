package com.k15t.scroll.confluence.core.macro.proxy;

import com.k15t.scroll.core.util.TagsoupUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxies the gliffy macro, adjusts its parameters and reduces the rendered result to the diagram
 * image.
 */
public class GliffyMacroProxy extends AbstractMacroProxy {

    /** The logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(GliffyMacroProxy.class);

    /** Name of this macro. */
    private static final String MACRO_NAME = "gliffy";

    /** The parameter align. */
    private static final String PARAM_ALIGN = "align";

    /** The parameter size. */
    private static final String PARAM_SIZE = "size";

    /** The regular expression pattern to match a gliffy image source link. */
    private static final Pattern ATTACHMENT_PATTERN = Pattern.compile(".*/download/attachments/.*");

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMacroName() {
        return MACRO_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, String> handleMacroParameters(Map<String, String> parameters) {
        // The align parameter is always dropped before rendering.
        removeParameter(parameters, PARAM_ALIGN);

        if (parameters.containsKey(PARAM_SIZE)) {
            String size = parameters.get(PARAM_SIZE);
            // Sizes S and M are raised to L; any other size, including L itself, is kept.
            if (StringUtils.equals(size, "S") || StringUtils.equals(size, "M")) {
                removeParameter(parameters, PARAM_SIZE);
                addParameter(parameters, PARAM_SIZE, "L");
            }
        }

        return parameters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String handleMacroResult(String html) {
        try {
            // A null result is parsed as an empty string.
            Document document = TagsoupUtil.getCleanHtmlDoc(new StringReader(StringUtils.defaultString(html)));

            XPath xpath = XPath.newInstance("//h:img");
            // XPath prefixes must be declared, so 'h' is mapped to the XHTML namespace.
            xpath.addNamespace("h", "http://www.w3.org/1999/xhtml");
            List<Element> gliffyImageList = xpath.selectNodes(document);

            // Throws IllegalArgumentException when no img is found; the last catch logs it and the
            // HTML is returned unchanged.
            Validate.isTrue(CollectionUtils.isNotEmpty(gliffyImageList));

            /*
             * TODO: If the regular expression is changed, we cannot catch code
             * mismatches since we need to ensure a attachment link here! Further
             * detail is necessary to differentiate between a problem with the input
             * or with the matching. So either some more logging or we have to
             * integrate some check here to make a difference.
             */

            for (Element image : gliffyImageList) {
                // Only the first img whose src matches is returned, serialized on its own in raw
                // format; all surrounding markup is dropped. matches() needs the whole src to fit,
                // so '/download/attachments/12/a.png' matches and '/images/a.png' does not. With
                // no match the original HTML is returned.
                String src = image.getAttributeValue("src");
                if (StringUtils.isNotEmpty(src)) {
                    Matcher attachmentLinkMatcher = ATTACHMENT_PATTERN.matcher(src);
                    if (attachmentLinkMatcher.matches()) {
                        StringWriter output = new StringWriter();
                        XMLOutputter xmlOutputter = new XMLOutputter(Format.getRawFormat());
                        xmlOutputter.output(image, output);
                        return output.toString();
                    }
                }
            }
        } catch (IOException e) {
            logger.warn("There was a problem processing a gliffy image.\n" + html);
        } catch (JDOMException e) {
            logger.warn("There was a problem processing a gliffy image.\n" + html);
        } catch (IllegalArgumentException e) {
            logger.warn("There was a problem identifying the gliffy image.\n" + html);
        }

        return html;
    }

}
