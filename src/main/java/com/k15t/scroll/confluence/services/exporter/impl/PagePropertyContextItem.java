/*
 * Reads the "details" (page properties) macros on one Confluence page and answers lookups of a
 * property value by key and optional macro id. The first lookup builds a cache inside a
 * transaction: buildCache walks each macro definition in the page's storage body, and
 * getPagePropertiesFromMacroBody splits each body's table cells into key/value pairs. handleResult
 * turns each cell into text or rendered view HTML. Spring must inject the fields and run
 * initialize before the first lookup, since handleResult uses the output factory that initialize
 * creates.
 */
package com.k15t.scroll.confluence.services.exporter.impl;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactoryProvider;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.annotation.PostConstruct;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ReflectionUtils;

@SuppressWarnings("Duplicates")
public class PagePropertyContextItem {

    private static final Logger logger = LoggerFactory.getLogger(PagePropertyContextItem.class);

    /**
     * Used as the id part of a cache key when a macro has no id or a caller passes a null or empty
     * id, so id-less lookups match id-less macros.
     */
    private static final String DEFAULT_MACRO_ID = "";

    private static final String PAGE_PROPERTIES_MACRO_NAME = "details";

    /**
     * Compared against QName.toString(), which has the "{namespace}local" form, so only cells in
     * the XHTML namespace match.
     */
    private static final String TD_QNAME = "{http://www.w3.org/1999/xhtml}td";

    private static final String TH_QNAME = "{http://www.w3.org/1999/xhtml}th";

    /**
     * Threshold compared against the decoded build number to choose how a macro body is read.
     */
    private static final int CONFLUENCE_5_6 = 5634;

    @Autowired
    private XhtmlContent xhtmlContent;

    @Autowired
    private XmlEventReaderFactory xmlEventReaderFactory;

    @Autowired
    private XmlOutputFactoryProvider xmlOutputFactoryProvider;

    @Autowired
    private PageManager pageManager;

    @Autowired
    private TransactionTemplate transactionTemplate;

    private XmlOutputFactory xmlOutputFactory;

    private final long pageId;

    /**
     * Stays null until the first lookup; after that it maps "propertyKey:macroId" to the cell
     * value.
     */
    private Map<String, String> cache;

    public PagePropertyContextItem(long pageId) {
        this.pageId = pageId;
        this.cache = null;
    }

    @PostConstruct
    public void initialize() {
        // Must run before any lookup, because handleResult builds its event writer from this
        // factory.
        xmlOutputFactory = xmlOutputFactoryProvider.getXmlFragmentOutputFactory();
    }

    public String from(String metadataKey) {
        return from(metadataKey, null);
    }

    /**
     * The cache is built once per instance, and later calls only read it; for example,
     * from("Status", "abc") looks up the key "Status:abc".
     */
    public String from(String metadataKey, String macroId) {
        if (this.cache == null) {
            buildCache();
        }

        String key = createCacheKey(macroId, metadataKey);
        return this.cache.get(key);
    }

    private void buildCache() {
        // The map is assigned before parsing, so if parsing fails the cache keeps whatever entries
        // were stored and is never rebuilt.
        this.cache = new HashMap<String, String>();

        this.transactionTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                AbstractPage page = pageManager.getPage(pageId);
                DefaultConversionContext defaultConversionContext = new DefaultConversionContext(new PageContext(page));
                try {
                    // The handler is called for each macro definition found in the page body; only
                    // macros named "details" add entries.
                    xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), defaultConversionContext, new MacroDefinitionHandler() {
                        @Override
                        public void handle(MacroDefinition macro) {
                            if (StringUtils.equals(PAGE_PROPERTIES_MACRO_NAME, macro.getName())) {
                                // A missing "id" parameter gives null here, which createCacheKey
                                // maps to DEFAULT_MACRO_ID.
                                String macroId = macro.getParameters().get("id");
                                String macroBodyText;
                                // At or above the threshold, the body is serialised from its
                                // storage stream by reflection; below it, getBodyText is used
                                // directly.
                                if (Integer.decode(GeneralUtil.getBuildNumber()) >= CONFLUENCE_5_6) {
                                    macroBodyText = extractMacroBodyText(macro);
                                } else {
                                    macroBodyText = macro.getBodyText();
                                }
                                Map<String, String> pagePropertiesMap = getPagePropertiesFromMacroBody(macroBodyText);
                                for (String key : pagePropertiesMap.keySet()) {
                                    // Two macros with the same id and key overwrite each other, so
                                    // the last one in the page wins.
                                    cache.put(createCacheKey(macroId, key), pagePropertiesMap.get(key));
                                }
                            }
                        }

                        /**
                         * Uses the Streamable storage body of the MacroBody, looked up by
                         * reflection, to extract the macro body. Falls back to
                         * getBodyText() if the reflection fails.
                         */
                        private String extractMacroBodyText(MacroDefinition macroDefinition) {
                            String macroBody;
                            try {
                                Method getStorageBodyStream = ReflectionUtils.findMethod(MacroBody.class, "getStorageBodyStream");
                                Object streamable = getStorageBodyStream.invoke(macroDefinition.getBody());
                                // The Streamable type is looked up by name, and writeTo is found
                                // on it, so the stream's content can be written into the
                                // StringWriter.
                                Class streamableClass = Class.forName("com.atlassian.confluence.content.render.xhtml.Streamable");
                                Method writeTo = ReflectionUtils.findMethod(streamableClass, "writeTo", Writer.class);
                                Writer writer = new StringWriter();
                                writeTo.invoke(streamable, writer);
                                macroBody = writer.toString();
                            } catch (IllegalAccessException e) {
                                logger.warn("Something went wrong with reflection, falling back to getBodyText method.");
                                macroBody = macroDefinition.getBodyText();
                            } catch (InvocationTargetException e) {
                                logger.warn("Something went wrong with reflection, falling back to getBodyText method.");
                                macroBody = macroDefinition.getBodyText();
                            } catch (ClassNotFoundException e) {
                                logger.warn("Something went wrong with reflection, falling back to getBodyText method.");
                                macroBody = macroDefinition.getBodyText();
                            }
                            return macroBody;
                        }
                    });
                } catch (XhtmlException e) {
                    logger.error("Error while getting page properties from page  '" + pageId + "'.", e);
                }

                return null;
            }
        });
    }

    /**
     * Collects the contents of each outermost th/td in document order, then pairs consecutive
     * cells as key and value; a parse error is logged, and the pairs gathered so far are still
     * returned.
     */
    private Map<String, String> getPagePropertiesFromMacroBody(String body) {
        Map<String, String> pagePropertiesMap = new HashMap<String, String>();

        List<String> elementsList = new ArrayList<String>();

        XMLEventReader xmlEventReader = null;

        try {
            xmlEventReader = this.xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(body));

            boolean processing = false;

            Stack<XMLEvent> controlStack = new Stack<XMLEvent>();

            List<XMLEvent> keyValueStack = new ArrayList<XMLEvent>();

            while (xmlEventReader.hasNext()) {

                XMLEvent xmlEvent = xmlEventReader.nextEvent();

                if (xmlEvent.isStartElement()) {
                    if (processing) {
                        keyValueStack.add(xmlEvent);
                    }
                    // An outermost cell starts collection, but its own start tag is not kept,
                    // because the add step above ran while processing was still false; nested
                    // start tags, including nested cells, are kept.
                    if (isTableCell(xmlEvent)) {
                        if (!processing) {
                            processing = true;
                        }
                    }
                    if (processing) {
                        // Each kept start element is pushed here, so the matching end element can
                        // tell whether the outermost cell has closed.
                        controlStack.push(xmlEvent);
                    }
                } else if (xmlEvent.isEndElement()) {

                    if (!controlStack.isEmpty()) {
                        controlStack.pop();
                    }

                    // The outermost cell ends only when its closing tag empties the stack; a
                    // nested cell's end leaves the stack non-empty.
                    if (isTableCell(xmlEvent) && processing && controlStack.isEmpty()) {
                        processing = false;
                        elementsList.add(handleResult(keyValueStack));
                        keyValueStack = new ArrayList<XMLEvent>();
                    }

                    // The outermost cell's closing tag is not kept, because processing was just
                    // cleared.
                    if (processing) {
                        keyValueStack.add(xmlEvent);
                    }

                } else {
                    if (processing) {
                        keyValueStack.add(xmlEvent);
                    }
                }

            }

        } catch (XMLStreamException e) {
            logger.error("Error while parsing Page Properties", e);
        } finally {
            StaxUtils.closeQuietly(xmlEventReader);
        }

        // Cells pair by position regardless of row, so th "Status", td "Done" gives Status ->
        // Done; a trailing unpaired cell is dropped, and a repeated key keeps its last value.
        for (int i = 0; i < elementsList.size(); i += 2) {
            if (elementsList.size() > i + 1) {
                pagePropertiesMap.put(elementsList.get(i), elementsList.get(i + 1));
            }
        }

        return pagePropertiesMap;
    }

    private String handleResult(List<XMLEvent> keyValueStack) throws XMLStreamException {
        String result = "";

        // A single event is read as character data, giving plain text for a text-only cell.
        if (keyValueStack.size() == 1) {
            result = keyValueStack.get(0).asCharacters().getData();
        } else {
            // An empty cell also reaches this branch, with no events to write; otherwise the kept
            // events are written back out as a storage fragment.
            StringWriter stringWriter = new StringWriter();
            XMLEventWriter xmlEventWriter = xmlOutputFactory.createXMLEventWriter(stringWriter);

            for (XMLEvent event : keyValueStack) {
                xmlEventWriter.add(event);
            }
            xmlEventWriter.flush();

            try {
                // The fragment is rendered to view HTML in a fresh context for the same page; if
                // conversion fails, the result stays the empty string.
                result = xhtmlContent.convertStorageToView(stringWriter.toString(), new DefaultConversionContext(new PageContext(pageManager.getPage(pageId))));
            } catch (XMLStreamException e) {
                logger.error("Error while parsing page properties", e);
            } catch (XhtmlException e) {
                logger.error("Error while parsing page properties", e);
            } finally {
                StaxUtils.closeQuietly(xmlEventWriter);
            }
        }

        return result;
    }

    private boolean isTableCell(XMLEvent xmlEvent) {

        String name = null;

        if (xmlEvent.isStartElement()) {
            name = xmlEvent.asStartElement().getName().toString();
        } else if (xmlEvent.isEndElement()) {
            name = xmlEvent.asEndElement().getName().toString();
        }

        // Events that are neither start nor end elements leave name null, which matches neither
        // constant.
        return TH_QNAME.equals(name) || TD_QNAME.equals(name);
    }


    private String createCacheKey(String macroId, String metadataKey) {
        // Example: macroId "abc" and key "Status" give "Status:abc"; a null or empty macroId gives
        // "Status:" followed by DEFAULT_MACRO_ID.
        return (metadataKey + ":" + StringUtils.defaultIfEmpty(macroId, DEFAULT_MACRO_ID));
    }

}
