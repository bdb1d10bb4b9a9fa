/*
 * Builds the export tree from links written as bulleted lists in the root page's body. The root
 * page is rendered to HTML and parsed into a JDOM tree, which buildSourceTree walks: each link is
 * resolved to a page through getPageByHref and added as a source, and a nested list makes its
 * links children of the link added just before it. Stray text, an unexpected node or an
 * unresolvable link aborts the walk, and getPageTreeImpl then falls back to the root page alone.
 * isEnabledForExportContext offers the strategy only for pages whose macros all carry the name
 * held in REFERENCEDPAGESMACRONAME.
 */
package com.k15t.scroll.confluence.plugins.pageselection.impl;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.k15t.scroll.confluence.plugins.pageselection.AbstractPageSelectionStrategy;
import com.k15t.scroll.confluence.util.ListImplementingHashSet;
import com.k15t.scroll.core.builder.Source;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This page strategy selects all pages that are linked within the lists of the root page, nested lists forming the
 * hierarchy. Text outside of links is not allowed.
 * <p/>
 * All link texts will be discarded.
 */
public class ReferencedPagesPageSelectionStrategy extends AbstractPageSelectionStrategy
{

    private static final Logger logger = LoggerFactory.getLogger(ReferencedPagesPageSelectionStrategy.class);

    private final String REFERENCEDPAGESMACRONAME = "exportstructure";


    @Autowired
    private transient PageManager pageManager;
    @Autowired
    private transient Renderer viewRenderer;
    @Autowired
    private transient SpaceManager spaceManager;
    @Autowired
    private transient XhtmlContent xhtmlContent;


    /**
     * Only enabled if the root page contains macros and all of them are export structure macros.
     */
    @Override
    public boolean isEnabledForExportContext(Source rootSource)
    {
        final AbstractPage abstractPage = this.pageManager.getPage(Long.parseLong(rootSource.getId()));

        final List<MacroDefinition> macroDefinitions = new ArrayList<>();
        try
        {
            // The updater returns each definition unchanged and only records it, so the call
            // serves to enumerate every macro in the page body.
            ListImplementingHashSet.updateMacroDefinitions(this.xhtmlContent, abstractPage.getBodyAsString(), new DefaultConversionContext(abstractPage.toPageContext()),
                    new MacroDefinitionUpdater()
                    {
                        public MacroDefinition update(MacroDefinition macroDefinition)
                        {
                            //adds the found macroDefinitions
                            macroDefinitions.add(macroDefinition);
                            return macroDefinition;
                        }
                    }
            );
        }
        catch (XhtmlException e)
        {
            throw new RuntimeException(e);
        }

        // Starting false means a page without macros is not enabled; the first macro with any
        // other name resets the flag and ends the loop.
        boolean valid = false;
        for (MacroDefinition macroDefinition : macroDefinitions)
        {
            if (!REFERENCEDPAGESMACRONAME.equals(macroDefinition.getName())) {
                valid = false;
                break;
            }
            else {
                valid = true;
            }
        }
        return valid;
    }


    /**
     * Creates a page tree for the given root page, returns all referenced page that were found.
     *
     * @param rootSource page link to the tree root
     * @return a complete source tree of all referenced pages
     */
    @Override
    protected Source getPageTreeImpl(Source rootSource)
    {        
        Source returnSource = rootSource;

        // The id is parsed before the try, so an unparsable root id is not caught by the fallback
        // below.
        final AbstractPage page = this.getPageById(rootSource.getId());

        try {
            final Element pageContentElement = this.getPageContentAsElement(page);     

            // Sources for the linked pages are added directly to rootSource while the rendered
            // body is walked.
            this.buildSourceTree(rootSource, pageContentElement);

            // When the lists hold exactly one top-level link, that page's source replaces the root
            // page as the export root; with zero or several, the root page stays on top.
            if (rootSource.getChildren().size() == 1) {
                returnSource = rootSource.getChildren().get(0);
            }    
        }
        catch (RuntimeException e) {
            logger.error(e.getMessage());
            final AbstractPage abstractPage = this.pageManager.getPage(Long.parseLong(rootSource.getId()));
            // Failures from rendering, parsing, resolving a link or meeting unexpected content
            // land here; a freshly created source for the root page is returned, so children added
            // before the failure are discarded and only the page itself is exported.
            returnSource = this.createSource(abstractPage);
        }
               

        return returnSource; 
    }



    /**
     * Walks the content element and adds the sources of the referenced pages to the source tree.
     *
     * @param source      parent source.
     */
    private void buildSourceTree(final Source source, Element contentElement)     
    {
        Source parentSource = source;
        Source childSource = null;
        
        // The wrapping body element added in getPageContentAsElement is only passed through; it
        // marks the top level.
        if(!"body".equals(contentElement.getName())) {
            
            // A nested list adds its links as children of the last added source
            if ("ul".equals(contentElement.getName())) {
                final int sourceSize = parentSource.getChildren().size();

                // A list directly inside body is a top-level list, so its links stay on the
                // current source. A nested list takes the most recently added child as parent: for
                // ul > li > (a A, ul > li > a B), A is added to the root, then the inner list
                // finds one child and B is added under A.
                if (sourceSize > 0 && !"body".equals(contentElement.getParentElement().getName())) {
                    parentSource = parentSource.getChildren().get(sourceSize - 1);
                }
            }
            else if (!"li".equals(contentElement.getName())) {                
                // Push link source to new parent source
                if ("a".equals(contentElement.getName())) {
                    // List items and other elements such as paragraphs pass the current source
                    // through; only an a element creates a source.
                    final String href = contentElement.getAttributeValue("href");
                    final AbstractPage page = getPageByHref(href);

                    // A linked page without export permission is skipped, and elements inside the
                    // link keep the current parent.
                    if (this.hasExportPermissions(page))
                    {
                        childSource = this.createSource(page);
                        source.addChild(childSource);
                    }
                }
            }
        }
        
        List<Content> content = contentElement.getContent();
        for (Content c : content) {
            // go deeper?
            if (c instanceof Element) {
                // Elements inside a link get the link's source as parent; otherwise the chosen
                // parent, possibly shifted by a nested list, is passed down.
                if (childSource != null) {
                    this.buildSourceTree(childSource, (Element) c);
                }
                else {
                    this.buildSourceTree(parentSource, (Element) c);
                }
            }
            // text found
            else if (c instanceof Text) {
                final Text t = (Text) c;
                // Whitespace between tags is allowed; visible text is allowed only directly inside
                // a link, where it is dropped.
                if (StringUtils.isNotBlank(t.getText())) {
                    if (!"a".equals(t.getParentElement().getName())) {
                        throw new RuntimeException("Expected list item, found text '" + t.getText() + "'.");
                    }
                }
            }
            else {
                // Any other node kind, such as a comment, also aborts the walk.
                throw new RuntimeException("Expected list item, found '" + c.getClass() + "' element.");
            }
        }
    }

    //链接到其他文档/标签
    private static final Pattern PAGELINK_BYNAME_PATTERN = Pattern.compile(".*/display/([\\w&&[^_]]+)/([\\S&&[^#/]]+)(#(([\\S&&[^-]]+-\\S+)))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    /**
     * Matches a link by id, such as .../pages/viewpage.action?pageId=12345 with an optional
     * anchor; group 1 holds the digits.
     */
    private static final Pattern PAGELINK_BYID_PATTERN = Pattern.compile(".*/pages/viewpage.action\\?pageId=(\\d+)(#([\\S&&[^-]]+-\\S+))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    /**
     * Matches a link to a space, ending in /display/ and an optional space key in group 1; it
     * resolves to that space's home page.
     */
    private static final Pattern SPACELINK_BYNAME_PATTERN = Pattern.compile(".*/display/([\\w&&[^_]]+)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);

    //Confluence 调用 Render 转换页面为 Html
    private Element getPageContentAsElement(AbstractPage abstractPage)
    {
        final String xhtmlStorageFormat = abstractPage.getBodyContent().getBody();        
        final PageContext pageContext = abstractPage.toPageContext();

        pageContext.setOutputType("pdf");

        final ConversionContext conversionContext = new DefaultConversionContext(pageContext);
        final String htmlViewFormat = this.viewRenderer.render(xhtmlStorageFormat, conversionContext);

        // Wrapping in html and body gives the walk a single body element to start from, which
        // buildSourceTree treats as the top level.
        return getContentAsElement("<html><body>" + htmlViewFormat + "</body></html>");
    }

    //解析 Html
    private Element getContentAsElement(String html) {

        //当前的 ClassLoader
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

        //使用插件的 ClassLoader
        Thread.currentThread().setContextClassLoader(getClassLoader());

        // The TagSoup parser is named by class name and loaded at run time, so the context class
        // loader is switched to the one that loaded this class beforehand; the finally block
        // restores the caller's loader even when parsing fails.
        final SAXBuilder builder = new SAXBuilder("org.ccil.cowan.tagsoup.Parser");

        try {
            final Document doc = builder.build(new StringReader(html));
            // TagSoup places elements in the XHTML namespace, so the path needs the h prefix bound
            // to it.
            final XPath xpath = XPath.newInstance("/h:html/h:body");
            xpath.addNamespace("h", "http://www.w3.org/1999/xhtml");
            final Object node = xpath.selectSingleNode(doc);
            // If no namespaced body is found, the document root element is walked instead.
            if (node == null && doc.getRootElement() != null) {
                return doc.getRootElement();
            }
            else if (node instanceof Element) {
                return (Element) node;
            }
            else {
                throw new RuntimeException("Expected document or element, found non of these.");
            }
        }
        catch (JDOMException e) {
            logger.error(" JDOM Excpetion when processing XPath on page.",e);
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            //恢复原来的 ClassLoader
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    //获得页面
    private AbstractPage getPageByHref(String href)
    {
        // An empty or null href falls through to the exception below.
        if (StringUtils.isNotEmpty(href)) {
            final Matcher pageLinkByNameMatcher = PAGELINK_BYNAME_PATTERN.matcher(href);
            final Matcher pageLinkByIdMatcher = PAGELINK_BYID_PATTERN.matcher(href);
            final Matcher spaceLinkByNameMatcher = SPACELINK_BYNAME_PATTERN.matcher(href);
            // The by-name form is tried first: for .../display/DOC/My+Page the space key is DOC
            // and the title My+Page is URL-decoded to My Page; an optional #anchor containing a
            // hyphen is accepted and ignored. matches() needs the whole href, and the leading .*
            // accepts any host and context path.
            if (pageLinkByNameMatcher.matches()) {
                final String spaceKey = pageLinkByNameMatcher.group(1);
                final String pageName = pageLinkByNameMatcher.group(2);
                return this.getPageByName(spaceKey, URLDecoder.decode(pageName));

            } else if (pageLinkByIdMatcher.matches()) {
                final String pageId = pageLinkByIdMatcher.group(1);
                return this.getPageById(pageId);
            }
            else if (spaceLinkByNameMatcher.matches()) {
                final String spaceKey = spaceLinkByNameMatcher.group(1);
                final Space space = this.spaceManager.getSpace(spaceKey);
                // A space key with no matching space falls through to the exception.
                if (space != null) {
                    return space.getHomePage();
                }
            }
        }
        // Reached when the href is empty or no pattern resolves it; getPageTreeImpl catches this
        // and falls back to the root page.
        throw new RuntimeException("Expected existing Confluence page for href '" + href + "', found non.");
    }

    private AbstractPage getPageByName(String spaceKey, String pageName)
    {
        return this.pageManager.getPage(spaceKey, pageName);
    }

    private AbstractPage getPageById(String id) {
        // A digit string too long for a long throws NumberFormatException, which getPageTreeImpl
        // also catches when it comes from a link.
        return this.pageManager.getAbstractPage(Long.parseLong(id));
    }


    private ClassLoader pluginClassLoader;

    private ClassLoader getClassLoader() {
        if (pluginClassLoader == null) {
            pluginClassLoader = getClass().getClassLoader();
        }
        return pluginClassLoader;
    }



}
