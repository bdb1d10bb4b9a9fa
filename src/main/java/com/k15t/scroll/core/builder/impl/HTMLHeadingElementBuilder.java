/*
 * Turns an HTML heading element h0 to h9 into a Heading model element. The heading level is the
 * tag's digit, the title is the element's descendant text, and the id comes from
 * retrieveAnchorName. Where the model parent accepts a section, buildAccepted adds the heading
 * directly and makes sure it has a non-empty id. Otherwise buildRejected works down a chain of
 * fallbacks: inline in the parent, then inside the previous paragraph, then inside a new
 * paragraph, and finally as plain title text. Both paths read the parent's Page so that anchor ids
 * stay unique on that page.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Constants;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.divisions.Heading;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.util.HTMLUtil;
import com.k15t.scroll.core.util.LinkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLHeadingElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLHeadingElementBuilder.class);

    /**
     * Matches a tag name that is exactly 'h' plus one digit, and group 1 is that digit, so 'h3'
     * gives level 3 while 'h10' or 'header' does not match.
     */
    private static Pattern HEADING_REGEX = Pattern.compile("^h(\\p{Digit})$");

    public HTMLHeadingElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return HEADING_REGEX.matcher(htmlElement.getName()).matches();
    }

    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isSectionAccepted(parent);
    }

    protected void buildAccepted(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {
        Matcher matcher = HEADING_REGEX.matcher(htmlElement.getName());
        if (matcher.matches()) {
            String title = HTMLUtil.getDecendantsText(htmlElement, false);
            int headingSize = Integer.parseInt(matcher.group(1));
            String id = retrieveAnchorName(context, parent, htmlElement);
            // Spaces are stripped from the name that retrieveAnchorName returned, so 'Intro Text'
            // becomes 'IntroText'.
            id = StringUtils.remove(id, ' ');
            // A heading with no usable anchor still gets an id: a random UUID with a
            // 'generated-id-' prefix, scoped to the current source in the same way as explicit
            // ids.
            if (StringUtils.isEmpty(id)) {
                id = LinkUtil.getSafeScopedId(context.getCurrentSource(), "generated-id-" + UUID.randomUUID().toString());
            }
            Heading heading = new Heading(id, title, headingSize);
            copyCssClasses(htmlElement, heading);
            addContent(parent, heading);
        }
    }

    protected void buildRejected(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {
        Matcher matcher = HEADING_REGEX.matcher(htmlElement.getName());
        if (matcher.matches()) {
            String title = HTMLUtil.getDecendantsText(htmlElement, false);
            int headingSize = Integer.parseInt(matcher.group(1));
            // On this path the anchor name is used exactly as returned, with no space removal and
            // no generated id.
            String id = retrieveAnchorName(context, parent, htmlElement);

            Heading heading = new Heading(id, title, headingSize);

            // First fallback: a parent that takes inline content receives the heading as it is.
            if (ModelSpecification.isInlineElementAccepted(parent)) {
                addContent(parent, heading);
                return;
            }

            // Second fallback: the heading is appended to the last paragraph already in the
            // parent, if that paragraph takes inline content, so it joins the running text instead
            // of opening a new block.
            com.k15t.scroll.core.model.Element lastContentElement = parent.getLastContentElement();
            if (lastContentElement instanceof Para && ModelSpecification
                    .isInlineElementAccepted(lastContentElement)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Recoverd by appending content to previous sibling (paragraph)");
                }
                addContent(lastContentElement, heading);
                return;
            }

            // Third fallback: the heading is wrapped in a fresh paragraph. The Para is attached to
            // the parent only once both checks pass, and is otherwise discarded.
            Para para = new Para(null);
            if (ModelSpecification.isParagraphAccepted(parent) && ModelSpecification.isInlineElementAccepted(para)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Recoverd by wrapping content into new paragraph");
                }
                addContent(parent, para);
                addContent(para, heading);
                return;
            }

            // The last fallback keeps just the title text, so a heading with an empty title is
            // dropped and produces no output.
            if (StringUtils.isNotEmpty(title)) {
                Text text = new Text(title);
                SimpleTextBuilder.build(parent, text);
                return;
            }
        }
    }

    /**
     * Finds the anchor name for a heading. Its own id attribute wins, else the name of a direct
     * XHTML 'a' child is used. A found name is URL-decoded as UTF-8, with undecodable input kept
     * unchanged, so 'Intro%20Text' becomes 'Intro Text'. The name is then scoped to the current
     * source via LinkUtil.
     */
    private String retrieveAnchorName(ScrollProcessingContext context,
                                      com.k15t.scroll.core.model.Element parent,
                                      Element htmlElement) {
        String linkTargetName = null;
        // An id attribute that is present but empty still takes precedence, so the 'a' child is
        // not consulted in that case.
        if (htmlElement.getAttributeValue("id") != null) {
            linkTargetName = htmlElement.getAttributeValue("id");
        } else {
            Element aElement = htmlElement.getChild("a", Constants.XHTML_NAMESPACE);
            if (aElement != null && StringUtils.isNotEmpty(aElement.getAttributeValue("name"))) {
                linkTargetName = aElement.getAttributeValue("name");
            }
        }

        if (StringUtils.isNotEmpty(linkTargetName)) {
            try {
                linkTargetName = URLDecoder.decode(linkTargetName, "UTF-8");
            } catch (IllegalArgumentException e) {
                // not decodable, keep the name as it is
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("WTF!? No UTF-8 supported?", e);
            }
            linkTargetName = LinkUtil.getSafeScopedId(context.getCurrentSource(), linkTargetName);
        }

        // append a counter until the anchor name is unique on the page
        Page page = parent.getParentPage();
        String adaptedName = linkTargetName;
        int i = 2;
        // A name already used on the page gets a counter appended, starting at 2: if 'intro' and
        // 'intro2' exist, the result is 'intro3'.
        while (page.getAnchorIdTitle(adaptedName) != null) {
            adaptedName = linkTargetName + i;
            i++;
        }

        return adaptedName;
    }
}
