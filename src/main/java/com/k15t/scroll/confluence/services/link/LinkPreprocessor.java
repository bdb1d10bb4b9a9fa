/*
 * Walks a JDOM element tree and marks each qualifying anchor with data-scroll-link-* attributes
 * that classify its href as a default, document or attachment link for a later post-processor.
 * processLinks recurses depth-first, and matches admits only anchors whose href fits one of the
 * regexes. createLink then picks a path by the href's shape: local absolute and bare page-name
 * hrefs are rewritten into context-relative paths before createConfluenceLink resolves them
 * through the page and attachment services. Pages found in the context's source map become
 * document links, while unresolved and external targets become default links. The href attribute
 * is rewritten in place along the way, so later steps see the modified value.
 */
package com.k15t.scroll.confluence.services.link;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.util.concurrent.Nullable;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.util.EncodingUtil;
import com.k15t.scroll.core.util.HTMLUtil;
import com.k15t.scroll.core.util.LinkUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.Text;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Takes links and annotates them with data attributes describing the link (default links, page internal links,
 * document links, attachment links, etc.) that can be used by the post-processor.
 */
@Component
public class LinkPreprocessor {

    private static final Logger logger = LoggerFactory.getLogger(LinkPreprocessor.class);

    /**
     * Any scheme prefix followed by at least one character, such as "mailto:x". Because matching
     * is whole-string, the scheme must start the href.
     */
    private static final Pattern WEBLINK_PATTERN = Pattern.compile("(\\w+\\:.+)");
    /**
     * Any root-relative href qualifies, so almost every path starting with a slash is admitted by
     * matches.
     */
    private static final Pattern CONFLUENCELINK_PATTERN = Pattern.compile("/.*");
    /**
     * Anchor-only hrefs that point into the current page.
     */
    private static final Pattern PAGEINTERNALLINK_PATTERN = Pattern.compile("#.*");

    /**
     * For "/confluence/display/DOC/My+Page#sec" group 1 is "DOC", group 2 is "My+Page" and group 4
     * is "sec". The space key may start with a tilde but cannot contain an underscore. Group 2
     * excludes '/', so a blog-post path with a date never matches here.
     */
    private static final Pattern PAGELINK_BYNAME_PATTERN = Pattern.compile(
            ".*/display/" +
                    "(~?[\\w&&[^_]]+)/" + // 1. group: spaceName
                    "([\\S&&[^#/]]+)" + // 2. group: pageName
                    "(#(\\S+))?", // 3. group: optional anchor reference
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * For ".../viewpage.action?pageId=12345#Page-Intro" group 1 is "12345" and group 3 is
     * "Page-Intro". An anchor without a hyphen makes the whole pattern fail, because the optional
     * group cannot then consume the rest.
     */
    private static final Pattern PAGELINK_BYID_PATTERN = Pattern.compile(
            ".*/viewpage.action\\?pageId=(\\d+)" + // 1. group: page id
                    "(#([\\S&&[^-]]+-\\S+))?", // 3. group: optional anchor reference
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Unlike the page pattern, the space key here allows no tilde. The date group must have the
     * yyyy/MM/dd shape that BLOGPOST_DATE_FORMATTER parses later. Groups 5 and 6 both capture the
     * anchor.
     */
    private static final Pattern BLOGPOST_BYNAME_PATTERN = Pattern.compile(
            ".*/display/" +
                    "([\\w&&[^_]]+)/" + // 1. group: spaceName
                    "(\\d{4}/\\d{2}/\\d{2})/" + // 2. group: blogpost date
                    "([\\S&&[^#/]]+)" + // 3. group: pageName
                    "(#(([\\S&&[^-]]+-\\S+)))?", // 5. group: optional anchor reference
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * For ".../download/attachments/123/a%20b.pdf?version=2&api=v2" the groups are "123",
     * "a%20b.pdf" and "2". A URL ending right after the version number does not match, because a
     * literal '&' must follow it.
     */
    private static final Pattern ATTACHMENT_PATTERN = Pattern.compile(
            ".*/download/attachments/(\\d+)/" + // 1. group: content id
                    "([^\\?]+)" + // 2. group: filename
                    "\\?version=" +
                    "(\\d+)" + // 3. group: version
                    "\\&.*");

    /**
     * A bare page name with an optional section, such as "Release+Notes#Setup". An href containing
     * a slash anywhere fails this pattern.
     */
    private static final Pattern PAGE_RELATIVE_LINK_PATTERN = Pattern.compile(
            "([^/#]+)" + // 1. group: page name
                    "(#([^/#]+))?"); // 3. group: optional section reference

    private static final DateTimeFormatter BLOGPOST_DATE_FORMATTER = DateTimeFormat.forPattern("yyyy/MM/dd");

    /**
     * Anchors carrying this class are never annotated or rewritten.
     */
    private static final String PRESERVE_LINK_CLASS = "scroll-preserve-link";

    /**
     * Spring-injected services: anyTypeDao loads attachment owners by id, pageManager resolves
     * pages and blog posts, and applicationProperties supplies the canonical base URL.
     */
    @Autowired
    private AnyTypeDao anyTypeDao;
    @Autowired
    private AttachmentManager attachmentManager;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Pre-order traversal: the element is annotated before its children are visited, so nested
     * anchors are handled too.
     */
    public void processLinks(ScrollProcessingContext context, Element element) {
        if (matches(element)) {
            createLink(context, element);
        }

        List<Element> children = element.getChildren();
        for (Element child : children) {
            processLinks(context, child);
        }
    }

    /**
     * The regexes are tested on the raw href, before spaces are encoded. Between them they reject
     * only hrefs such as "images/a.png" (a slash but not at the start and no scheme) or an empty
     * href.
     */
    private boolean matches(Element htmlElement) {
        if ("a".equals(htmlElement.getName()) &&
                HTMLUtil.hasAttribute("href", htmlElement) &&
                !HTMLUtil.hasClass(PRESERVE_LINK_CLASS, htmlElement)) {

            String href = htmlElement.getAttributeValue("href");
            if (matches(WEBLINK_PATTERN, href) ||
                    matches(ATTACHMENT_PATTERN, href) ||
                    matches(PAGEINTERNALLINK_PATTERN, href) ||
                    matches(PAGELINK_BYNAME_PATTERN, href) ||
                    matches(PAGELINK_BYID_PATTERN, href) ||
                    matches(CONFLUENCELINK_PATTERN, href) ||
                    matches(BLOGPOST_BYNAME_PATTERN, href) ||
                    matches(PAGE_RELATIVE_LINK_PATTERN, href)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses Matcher.matches, so the whole href must fit the pattern, not just a substring.
     */
    private boolean matches(Pattern pattern, String input) {
        return pattern.matcher(input).matches();
    }

    /**
     * The order of checks decides the link kind. Scheme-bearing hrefs are tested first, then
     * anchors, then bare names, and everything else (root-relative, attachment) goes straight to
     * createConfluenceLink.
     */
    private void createLink(ScrollProcessingContext context, Element htmlElement) {
        sanitizeHref(htmlElement);
        String href = htmlElement.getAttributeValue("href");
        // Canonical base URL, possibly ending in a context path such as "/confluence", used both
        // for prefix tests and for building absolute URIs.
        String baseUriString = applicationProperties.getBaseUrl(UrlMode.CANONICAL);

        try {
            // This branch is tested on the space-encoded href, whereas matches saw the raw one.
            if (matches(WEBLINK_PATTERN, href)) {
                if (isLocalConfluenceAddress(href, baseUriString)) {
                    createLinkForAbsoluteLocalAddress(context, baseUriString, htmlElement);
                } else {
                    annotateDefaultLink(htmlElement, getExportWideUniqueId(context.getCurrentSource(), htmlElement), href, false);
                }
            } else if (matches(PAGEINTERNALLINK_PATTERN, href)) {
                createPageInternalLink(context, htmlElement);
            } else if (matches(PAGE_RELATIVE_LINK_PATTERN, href)) {
                convertPageRelativeToAbsoluteLink(context, baseUriString, htmlElement);
                // The bare name only becomes local if a space key was found. Otherwise it cannot
                // start with a base URL containing a slash, so it stays unannotated.
                if (isLocalConfluenceAddress(htmlElement.getAttributeValue("href"), baseUriString)) {
                    createLinkForAbsoluteLocalAddress(context, baseUriString, htmlElement);
                }
            } else {
                createConfluenceLink(context, baseUriString, htmlElement);
            }
        } catch (URISyntaxException e) {
            // Processing of this anchor stops, but href rewrites already applied by earlier steps
            // remain on the element.
            logger.warn("Encountered malformed URI in link.", e);
        }
    }

    /**
     * Only spaces are encoded, as %20, so that URI construction and attachment filename decoding
     * later see a valid form. Other characters are left untouched.
     */
    private void sanitizeHref(Element htmlElement) {
        String href = htmlElement.getAttributeValue("href");
        href = StringUtils.replace(href, " ", "%20");
        htmlElement.setAttribute("href", href);
    }

    /**
     * Plain string prefix test with no URL normalization, so a differently spelled host or scheme
     * counts as external.
     */
    private boolean isLocalConfluenceAddress(String href, String baseUriString) {
        return StringUtils.startsWith(href, baseUriString);
    }

    private void createLinkForAbsoluteLocalAddress(ScrollProcessingContext context, String baseUriString, Element htmlElement) throws URISyntaxException {
        String href = convertToRelativeUrl(htmlElement.getAttributeValue("href"), baseUriString);
        htmlElement.setAttribute("href", href);
        createConfluenceLink(context, baseUriString, htmlElement);
    }

    /**
     * With a base ending in "/confluence" and href base+"/display/DOC/Page", removing the base
     * leaves "/display/DOC/Page" and prepending the raw path gives "/confluence/display/DOC/Page".
     * createValidUri later strips the path from the base so it is not doubled.
     */
    private String convertToRelativeUrl(String href, String baseUriString) throws URISyntaxException {
        href = StringUtils.removeStart(href, baseUriString);

        // Keep the base context (like /confluence) at the start of the relative URL
        URI base = new URI(baseUriString);
        if (StringUtils.isNotEmpty(base.getRawPath())) {
            href = base.getRawPath() + href;
        }

        return href;
    }

    /**
     * Space DOC and href "Release+Notes" give base+"/display/DOC/Release+Notes", which createLink
     * then turns back into a context-relative path that PAGELINK_BYNAME_PATTERN resolves.
     */
    private void convertPageRelativeToAbsoluteLink(ScrollProcessingContext context, String baseUriString, Element htmlElement) {
        String spaceKey = getSpaceKey(context);
        if (spaceKey != null) {
            String href = htmlElement.getAttributeValue("href");
            href = baseUriString + "/display/" + spaceKey + "/" + href;
            htmlElement.setAttribute("href", href);
        }
    }

    /**
     * The source id must parse as a long. A non-numeric id throws NumberFormatException, which
     * createLink does not catch.
     */
    private String getSpaceKey(ScrollProcessingContext context) {
        Source source = context.getCurrentSource();
        if (source != null) {
            AbstractPage confluencePage = pageManager.getPage(Long.parseLong(source.getId()));
            if (confluencePage != null) {
                // The space key is read from the latest version of the page.
                if (!confluencePage.isLatestVersion()) {
                    confluencePage = confluencePage.getLatestVersion();
                }
                return confluencePage.getSpaceKey();
            }
        }
        return null;
    }

    /**
     * Returns an absolute URI built from the base URL's scheme and authority plus the
     * context-relative href.
     */
    private URI createValidUri(String baseUriString, String href, final Element htmlElement) throws URISyntaxException {
        // With this check we avoid duplicated context like /confluence
        URI base = new URI(baseUriString);
        if (StringUtils.isNotEmpty(base.getRawPath())) {
            // Removes the last occurrence of the context path, so a base ending in "/confluence"
            // plus href "/confluence/x" yields one "/confluence", not two.
            baseUriString = StringUtils.substringBeforeLast(baseUriString, base.getRawPath());
        }

        try {
            return new URI(baseUriString + href);
        } catch (final URISyntaxException e) {
            // This code is filter which fixes broken link attribute like inside the span
            // href="/download/attachments/testtest<span class="searchword">
            if (htmlElement.getContent().size() >= 2 &&
                    htmlElement.getContent().get(0) instanceof Text &&
                    htmlElement.getContent().get(1) instanceof Element) {
                // Drops the leading text node when it is followed by an element, matching the
                // broken-markup shape shown above.
                htmlElement.removeContent(0);
            }
            // If the retried URI still fails, the exception propagates to createLink, which logs
            // it.
            return new URI(baseUriString + StringUtils.remove(href, "<span class="));
        }
    }

    /**
     * Create-page links get no annotation at all; createConfluenceLink skips them.
     */
    private boolean isCreatePageLink(String href) {
        return href.contains("/pages/createpage.action?");
    }

    private void createConfluenceLink(ScrollProcessingContext context, String baseUriString, Element htmlElement)
            throws URISyntaxException {

        // Lookups run in a fixed order: page id, page name, blog post, attachment, then a default
        // local link. A blog-post path cannot also match the by-name pattern, because its
        // page-name group excludes '/'.
        String href = htmlElement.getAttributeValue("href");
        if (!isCreatePageLink(href)) {
            Matcher pageLinkByNameMatcher = PAGELINK_BYNAME_PATTERN.matcher(href);
            Matcher pageLinkByIdMatcher = PAGELINK_BYID_PATTERN.matcher(href);
            Matcher attachmentLinkMatcher = ATTACHMENT_PATTERN.matcher(href);
            Matcher blogPostByNameMatcher = BLOGPOST_BYNAME_PATTERN.matcher(href);

            if (pageLinkByIdMatcher.matches()) {
                createLinkByPageId(context, pageLinkByIdMatcher, htmlElement, baseUriString);
            } else if (pageLinkByNameMatcher.matches()) {
                createLinkByPageName(context, pageLinkByNameMatcher, htmlElement, baseUriString);
            } else if (blogPostByNameMatcher.matches()) {
                createLinkByBlogPostName(context, blogPostByNameMatcher, htmlElement, baseUriString);
            } else if (attachmentLinkMatcher.matches()) {
                createAttachmentLink(context, attachmentLinkMatcher, htmlElement, baseUriString);
            } else {
                // Fallback for any other local path: a default link to the absolute URI with the
                // local flag set.
                String elementId = getExportWideUniqueId(context.getCurrentSource(), htmlElement);
                URI uri = createValidUri(baseUriString, href, htmlElement);
                annotateDefaultLink(htmlElement, elementId, uri.toString(), true);
            }
        }
    }

    private void createPageInternalLink(ScrollProcessingContext context, Element htmlElement) throws URISyntaxException {
        String elementId = getExportWideUniqueId(context.getCurrentSource(), htmlElement);
        // Scopes the anchor to the current source, so identical anchor names on different exported
        // pages stay distinct.
        String href = LinkUtil.urlWithSafeScopedAnchor(context.getCurrentSource(), htmlElement.getAttributeValue("href"));
        annotateDocumentLink(htmlElement, elementId, new URI(href), context.getCurrentSource());
    }

    private void createLinkByPageId(ScrollProcessingContext context, Matcher matcher, Element htmlElement, String baseUriString) throws URISyntaxException {
        // Group 1 is digits only, but more than 19 digits overflow Long.parseLong and throw
        // NumberFormatException.
        String pageId = matcher.group(1);
        // An unknown id yields null, which createPageLink turns into a default link.
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(pageId));
        createPageLink(context, htmlElement, page, baseUriString);
    }

    private void createLinkByPageName(ScrollProcessingContext context, Matcher matcher, Element htmlElement, String baseUriString) throws URISyntaxException {
        String spaceKey = matcher.group(1);
        String pageName = matcher.group(2);
        // Group 2 may include a query string because '?' is allowed in it; "My+Page?focused=true"
        // becomes "My+Page". Decoding happens in getPage.
        pageName = StringUtils.substringBefore(pageName, "?");

        AbstractPage page = getPage(spaceKey, pageName);
        createPageLink(context, htmlElement, page, baseUriString);
    }

    private void createLinkByBlogPostName(ScrollProcessingContext context, Matcher matcher, Element htmlElement, String baseUriString) throws URISyntaxException {
        String spaceKey = matcher.group(1);
        String dateString = matcher.group(2);
        String pageName = matcher.group(3);
        pageName = StringUtils.substringBefore(pageName, "?");

        AbstractPage page = getBlogPost(spaceKey, dateString, pageName);
        createPageLink(context, htmlElement, page, baseUriString);
    }

    private void createAttachmentLink(ScrollProcessingContext context, Matcher matcher, Element htmlElement, String baseUriString) throws URISyntaxException {
        // The URI is built before any lookup, so a malformed href aborts through
        // URISyntaxException before the warnings below.
        long contentId = Long.parseLong(matcher.group(1));
        String filename = matcher.group(2);
        int version = Integer.parseInt(matcher.group(3));
        URI uri = createValidUri(baseUriString, htmlElement.getAttributeValue("href"), htmlElement);
        String elementId = getExportWideUniqueId(context.getCurrentSource(), htmlElement);

        ContentEntityObject ceo = getCeo(contentId);
        if (ceo == null) {
            logger.warn("Could not find content entity for ID {}.", contentId);
            // A missing owner or attachment leaves the anchor unannotated; only a warning is
            // logged.
            return;
        }

        // The sanitized "a%20b.pdf" decodes to "a b.pdf", the name the attachment manager expects.
        filename = EncodingUtil.urlDecodeUtf8(filename);
        Attachment attachment = attachmentManager.getAttachment(ceo, filename, version);
        if (attachment == null) {
            logger.warn("Could not find attachment for contentId = {}, filename = {}, version = {}.", new Object[]{contentId, filename, version});
            return;
        }

        // Attachment id 456, version 2 and name "a b.pdf" give "456/2/a b.pdf" with '/' as the
        // separator. The name comes from the attachment record, not from the href.
        String customLocation = attachment.getId() + File.separator + attachment.getVersion() + File.separator + attachment.getFileName();
        annotateAttachmentLink(htmlElement, uri, elementId, customLocation);
    }

    private ContentEntityObject getCeo(final long id) {
        // Any result that is not a ContentEntityObject, including null, is reported as null.
        final Object obj = anyTypeDao.getByIdAndType(id, ContentEntityObject.class);
        return obj instanceof ContentEntityObject ? (ContentEntityObject) obj : null;
    }

    /**
     * Three outcomes: no page gives an error log and a default local link; a page exported in this
     * run, looked up by its id string in the source map, gives a document link; any other page
     * gives a default local link to its absolute URL.
     */
    private void createPageLink(ScrollProcessingContext context, Element htmlElement, AbstractPage page, String baseUriString) throws URISyntaxException {
        String elementId = getExportWideUniqueId(context.getCurrentSource(), htmlElement);
        String href = htmlElement.getAttributeValue("href");
        if (page == null) {
            URI uri = createValidUri(baseUriString, href, htmlElement);
            logger.error("Could not resolve page for uri '" + uri + "'.");
            annotateDefaultLink(htmlElement, elementId, uri.toString(), true);
        } else {
            Source targetSource = context.getSourceMap().get(page.getIdAsString());
            if (targetSource != null) {
                // The anchor is scoped to the target source, not the current one, so it matches
                // the ids generated on the target page.
                href = LinkUtil.urlWithSafeScopedAnchor(targetSource, href);
                URI uri = createValidUri(baseUriString, href, htmlElement);
                annotateDocumentLink(htmlElement, elementId, uri, targetSource);
            } else {
                URI uri = createValidUri(baseUriString, href, htmlElement);
                annotateDefaultLink(htmlElement, elementId, uri.toString(), true);
            }
        }
    }

    private AbstractPage getPage(String spaceName, String encodedPageName) {
        return pageManager.getPage(spaceName, EncodingUtil.urlDecodeUtf8(encodedPageName));
    }

    private AbstractPage getBlogPost(String spaceName, String dateString, String encodedBlogPostName) {
        Calendar date = parseBlogPostDate(dateString);
        return pageManager.getBlogPost(spaceName, EncodingUtil.urlDecodeUtf8(encodedBlogPostName), date, false);
    }

    /**
     * Any parse failure, such as a month value of 13 accepted by the regex, is rethrown as
     * RuntimeException, which createLink does not catch.
     */
    private Calendar parseBlogPostDate(String dateString) {
        Calendar date;
        try {
            date = BLOGPOST_DATE_FORMATTER.parseDateTime(dateString)
                    .toCalendar(Locale.getDefault());
        } catch (RuntimeException e) {
            throw new RuntimeException(
                    "BlogPost link matcher date string does not match the format required by the SimpleDateFormat parsing it.",
                    e);
        }
        return date;
    }

    /**
     * The local flag is false only for external web links and true for every Confluence-relative
     * target.
     */
    private void annotateDefaultLink(Element htmlElement, @Nullable String elementId, String target, boolean local) {
        htmlElement.setAttribute("data-scroll-link-type", "default");
        // The id attribute is omitted whenever the ID helper yields null.
        if (elementId != null) {
            htmlElement.setAttribute("data-scroll-link-id", elementId);
        }
        htmlElement.setAttribute("data-scroll-link-target", target);
        htmlElement.setAttribute("data-scroll-link-local", String.valueOf(local));
    }

    private void annotateAttachmentLink(Element htmlElement, URI uri, @Nullable String elementId, String customLocation) {
        htmlElement.setAttribute("data-scroll-link-type", "attachment");
        if (elementId != null) {
            htmlElement.setAttribute("data-scroll-link-id", elementId);
        }
        htmlElement.setAttribute("data-scroll-link-target", uri.toString());
        // Location of the attachment in the export, built as id/version/filename in
        // createAttachmentLink.
        htmlElement.setAttribute("data-scroll-link-location", customLocation);
    }

    private void annotateDocumentLink(Element htmlElement, @Nullable String elementId, URI target, Source targetSource) {
        htmlElement.setAttribute("data-scroll-link-type", "document");
        if (elementId != null) {
            htmlElement.setAttribute("data-scroll-link-id", elementId);
        }
        htmlElement.setAttribute("data-scroll-link-target", target.toString());
        // Lets the post-processor locate the exported document that owns the target.
        htmlElement.setAttribute("data-scroll-link-target-source-id", targetSource.getId());
    }

    /**
     * Creates an export-wide unique ID from the element's ID attribute and the containing source.
     *
     * @param containingSource the source to create the ID for
     * @param element          the current element whose ID attribute is transposed
     *
     * @return the transposed ID
     */
    private String getExportWideUniqueId(Source containingSource, Element element) {
        // An element without an id attribute passes null here; the annotate methods accept a null
        // result and then leave out the id attribute.
        String id = element.getAttributeValue("id");
        return LinkUtil.getAnchorId(containingSource, id);
    }

}
