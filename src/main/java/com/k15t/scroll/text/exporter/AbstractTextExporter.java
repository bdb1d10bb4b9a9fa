/*
 * Renders pages into files in a work directory through template-supplied renderers, then
 * post-processes those files and zips the whole directory as the export result. init stores the
 * source tree, monitor and directory and registers the event handlers; export calls exportPage,
 * which walks each element tree by recursion between exportElementWithRenderer and exportContent.
 * While it walks, the code shares one writer, an element stack and a section level with the
 * renderers. save runs finalProcessing (marker substitution in page files and copying or rendering
 * static resources) and then creates the zip, so init and a template must be in place before
 * export and save. The Velocity context and the exporter context item are each built once on first
 * use and then reused.
 */
package com.k15t.scroll.text.exporter;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.k15t.scroll.confluence.license.ScrollPluginLicenseManager;
import com.k15t.scroll.core.builder.Monitor;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.exporter.LinkNamingStrategy;
import com.k15t.scroll.core.exporter.MimeType;
import com.k15t.scroll.core.extension.exporter.Exporter;
import com.k15t.scroll.core.extension.exporter.ExporterException;
import com.k15t.scroll.core.extension.exporter.PersistableExporter;
import com.k15t.scroll.core.extension.template.Template;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.model.divisions.Section;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;
import com.k15t.scroll.core.util.EncodingUtil;
import com.k15t.scroll.core.util.FileUtil;
import com.k15t.scroll.core.util.ZipUtil;
import com.k15t.scroll.text.exporter.context.ExporterContextItem;
import com.k15t.scroll.text.exporter.helper.KeywordIndexHelper;
import com.k15t.scroll.text.exporter.helper.PageHierarchyHelper;
import com.k15t.scroll.text.exporter.helper.TocHelper;
import com.k15t.scroll.text.model.template.StaticResource;
import com.k15t.scroll.text.model.template.TextTemplate;
import com.k15t.scroll.text.naming.impl.DefaultLinkNamingStrategy;
import com.k15t.scroll.text.renderer.TextRenderer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTextExporter implements Exporter, PersistableExporter, TextExportContext {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private static final String TEMP_FILE_PREFIX = "scrll_";

    /**
     * Fixed markup fragments handed to templates as pageNumber and totalNumberOfPages; this class
     * inserts them as literal strings and computes no numbers.
     */
    private static final String CURRENT_PAGE_NUMBER = "<span class=\"page-number\"/>";
    private static final String TOTAL_PAGE_COUNT = "<span class=\"page-count\"/>";

    private String typeIdentifier;
    private TextTemplate template;

    /**
     * Merged into the Velocity context only when that context is first built, so changes made
     * after that are not seen by templates.
     */
    private Map<String, Object> replacements = new HashMap<>();
    private LinkNamingStrategy linkNamingStrategy = new DefaultLinkNamingStrategy();

    /**
     * Filled in init under the keys indexHelper and tocHelper; every exported element is passed to
     * each handler, and templates see the handlers under the same keys.
     */
    protected Map<String, ExportEventHandler> exportEventHandlerMap = new HashMap<>();

    protected PageHierarchyHelper pageHierarchyHelper;

    protected Source sourceTree;
    protected Monitor monitor;
    protected File workDirectory;
    protected Page currentPage;
    /**
     * Chain of elements currently being rendered, innermost on top, which renderers reach through
     * getElementStack.
     */
    protected Stack<Element> elementStack = new Stack<>();
    /**
     * Goes up by one on entering a Section and back down on leaving it; exportPage resets it to 1
     * for each page.
     */
    protected int currentSectionLevel = 0;

    protected String exportMode;

    /**
     * Output for the page being rendered; renderers get it in start and end, and it is replaced
     * for each new file.
     */
    protected Writer writer;

    /**
     * Every page file created; substituteInExportedFiles processes exactly these.
     */
    protected List<File> exportedPages = new ArrayList<>();
    private Map<String, Object> velocityContext;
    private ExporterContextItem exporterContextItem;

    /**
     * Supplies a renderer when the template has none for a class, or when no template is set.
     */
    protected abstract TextRenderer getUnhandledElementRenderer(Class<?> elementClass);

    @Autowired
    protected TemplateRenderer templateRenderer;

    @Autowired
    protected I18nResolver i18nResolver;

    @Autowired
    protected ScrollPluginLicenseManager scrollPluginLicenseManager;

    @Autowired
    protected LocaleManager localeManager;


    @Override
    public void init(Source sourceTree, Monitor monitor, File workingDirectory) throws ExporterException {
        this.sourceTree = sourceTree;
        this.monitor = monitor;
        this.workDirectory = workingDirectory;

        exportEventHandlerMap.put("indexHelper", new KeywordIndexHelper(this));
        exportEventHandlerMap.put("tocHelper", new TocHelper());

        pageHierarchyHelper = new PageHierarchyHelper(getSourceTree());
    }

    /**
     * Invokes {@link TemplateRenderer#render(String, Map)} for all properties specified in the given list. Each such
     * property of type {@link String} gets rendered with Velocity with {@link #getDefaultVelocityContextForRenderer()}
     * and also sets the result of the rendering back to the property using {@link BeanUtils}.
     *
     * @param propertyNames the list of property names that should be processed with the templateRenderer
     * @throws ExporterException if a property could not be read, rendered or written back
     */
    protected void renderConfigurationProperties(List<String> propertyNames) throws ExporterException {
        // Building the context first also caches it, so the context item and replacements are
        // fixed from this point on.
        Map<String, Object> context = getDefaultVelocityContextForRenderer();

        try {
            for (String name : propertyNames) {
                // Names may be nested bean paths such as linkNamingStrategy.fileNameSchema, which
                // BeanUtils resolves through the getters.
                String value = BeanUtils.getProperty(this, name);
                // Null or blank values are left untouched, so properties that were never set keep
                // their state.
                if (StringUtils.isNotBlank(value)) {
                    String renderedValue = templateRenderer.render(value, context);
                    BeanUtils.setProperty(this, name, renderedValue);
                }
            }
        } catch (Exception e) {
            // Any failure, including an unknown property path, stops the loop; properties
            // processed before it keep their rendered values.
            throw new ExporterException("Could not process exporter configuration properties.", e);
        }
    }


    @Override
    public void export(ScrollProcessingContext context, Page page, int level) throws ExporterException {

        if (workDirectory == null) {
            throw new IllegalStateException("Work directory has not been initialized. Call init() first.");
        }

        if (!(workDirectory.canWrite())) {
            throw new IllegalStateException("Work directory is not writeable.");
        }

        // Set before rendering so that missing-renderer warnings and static-resource warnings can
        // report this page's id.
        currentPage = page;

        exportPage(context, page, level);
    }

    protected void exportPage(ScrollProcessingContext context, Page page, int level) throws ExporterException {
        try {
            // One file per page, named by the link naming strategy from the context's current
            // source rather than from the page.
            File file = new File(this.workDirectory, linkNamingStrategy.generateFilenameForSource(context.getCurrentSource()));
            this.exportedPages.add(file);
            OutputStream output = new FileOutputStream(file);
            writer = new BufferedWriter(new OutputStreamWriter(output, Charset.forName("UTF-8")));

            TextRenderer renderer = getRendererWithFallback(page.getClass());

            currentSectionLevel = 1;

            exportElementWithRenderer(context, page, renderer);
        } catch (FileNotFoundException e) {
            throw new ExporterException("Could not create file for page '" + page.getPageId() + "'.", e);
        } finally {
            // The writer is closed after each page, so every page file is complete before the next
            // export call.
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Order per element: handlers, push, section increment, start, children, end, pop, decrement.
     * Example: a Section inside a Section on a page is started at level 3, and the level is back
     * to 1 after both end.
     */
    protected void exportElementWithRenderer(ScrollProcessingContext context, Element element, TextRenderer renderer) {

        for (ExportEventHandler exportEventHandler : exportEventHandlerMap.values()) {
            exportEventHandler.handleElement(context, element);
        }

        elementStack.push(element);
        // The increment comes before renderer.start so the section's own start and end see its
        // level.
        if (element instanceof Section) {
            currentSectionLevel = currentSectionLevel + 1;
        }

        renderer.start(element, writer, this);
        exportContent(context, element);
        renderer.end(element, writer, this);

        elementStack.pop();
        if (element instanceof Section) {
            currentSectionLevel = currentSectionLevel - 1;
        }
    }

    protected void exportContent(ScrollProcessingContext context, Element element) {
        // Each child is rendered with the renderer for its runtime class, so the depth of the tree
        // sets the depth of the recursion.
        for (Element contentElement : element.getContent()) {
            TextRenderer renderer = getRendererWithFallback(contentElement.getClass());
            exportElementWithRenderer(context, contentElement, renderer);
        }
    }

    protected TextRenderer getRendererWithFallback(Class<?> clazz) {
        TextRenderer renderer = null;
        // With no template set, every lookup falls through to the warning and the
        // unhandled-element renderer.
        if (template != null) {
            renderer = template.getRenderer(clazz);
        }
        if (renderer == null) {
            // The warning reads the current page's id, so this path needs export to have set
            // currentPage.
            getMonitor().warn(getClass(), getCurrentPage().getPageId(), "exporter.error.renderer.not.found",
                    clazz.getName());
            return getUnhandledElementRenderer(clazz);
        }
        return renderer;
    }

    @Override
    public void save(OutputStream output) throws ExporterException {
        // The files must be finished before the zip is built, because createOutputArtifact packs
        // whatever is in the work directory at that moment.
        finalProcessing();
        createOutputArtifact(output);
    }

    protected void finalProcessing() throws ExporterException {
        substituteInExportedFiles();
        // Needs a template to be set; each of its static resources is written into the work
        // directory.
        for (StaticResource resource : this.template.getStaticResources()) {
            processStaticResource(resource);
        }
    }

    protected void substituteInExportedFiles() {
        for (File file : this.exportedPages) {
            // Entries that are null or no longer regular files are skipped instead of triggering
            // substitute's exception.
            if (file != null && file.isFile()) {
                substitute(file);
            }
        }
    }

    /**
     * Replaces template locations enclosed in marker strings within a file with the rendered output of those templates.
     *
     * @param file The path to the file to be processed.
     */
    protected void substitute(File file) {

        if (file == null || !file.isFile()) {
            throw new IllegalArgumentException("'file' must be an existing file");
        }

        // Templates rendered here get the exporter context item, the event handlers under their
        // keys and two string utility objects. This is a smaller set than
        // getDefaultVelocityContextForRenderer provides.
        Map<String, Object> params = new HashMap<>();
        params.put("context", getExporterContextItem());

        // put all exportEventHandler
        params.putAll(this.exportEventHandlerMap);

        params.put("stringEscapeUtils", new StringEscapeUtils());
        params.put("stringUtils", new org.apache.commons.lang.StringUtils());

        // The result goes to a sibling .tmp file, so the original stays whole until the full pass
        // succeeds.
        File out = new File(file.getPath() + ".tmp");

        BufferedReader reader = null;
        PrintWriter writer = null;
        boolean completed = false;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(out), "UTF-8"));

            // A line holding this marker twice is treated as a template call, and the text between
            // the two occurrences is the template location.
            String replacementIdentifier = "QER33G@$%TE234234GR@%G@!#$@RF";
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.indexOf(replacementIdentifier) != -1) {
                    // substringBetween takes the text between the first two occurrences; with only
                    // one occurrence it returns null and the line is copied unchanged.
                    String templateLocation = StringUtils.substringBetween(line, replacementIdentifier);
                    if (templateLocation != null) {
                        // Example: a line made of a, marker, x.vm, marker, b prints a, then the
                        // output of x.vm, then b with a newline. Only the first pair on a line is
                        // expanded and the rest is copied as text.
                        writer.print(StringUtils.substringBefore(line,
                                replacementIdentifier + templateLocation + replacementIdentifier));

                        this.templateRenderer.render(this.template.getId(), templateLocation, params, writer);

                        writer.println(StringUtils.substringAfter(line,
                                replacementIdentifier + templateLocation + replacementIdentifier));
                    }else{
                        writer.println(line);
                    }
                } else {
                    writer.println(line);
                }
            }
            // PrintWriter does not throw on write errors, so checkError flushes and reports any
            // failure, which is turned into an IOException here.
            if (writer.checkError()) {
                throw new IOException("Could not write " + out.getAbsolutePath());
            }
            // Set only after every line is written and no error is reported; the finally block
            // uses it to choose between replacing the original and discarding the copy.
            completed = true;
        } catch (IOException e) {
            // A failure is reported to the log and the monitor with an empty page id and does not
            // stop the export; the file keeps its unsubstituted content.
            logger.warn("Could not perform substitution in file " + file.getAbsolutePath(), e);
            this.monitor.warn(getClass(), "", "exporter.error.substitution", file.getAbsolutePath());
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(writer);
            // The processed copy takes the place of the original file once it is complete.
            if (completed) {
                // The original is deleted first so the rename can take its name.
                file.delete();
                out.renameTo(file);
            } else {
                out.delete();
            }
        }
    }

    protected void processStaticResource(StaticResource resource) {
        String source = resource.getResource().getLocation();
        String target = resource.getTargetLocation();

        if (logger.isDebugEnabled()) {
            logger.debug("Copying resource " + source + " to " + target + ", parameter=" + resource.getParameters());
        }

        InputStream input = null;
        OutputStream output = null;
        Writer outputWriter = null;
        try {
            // The target path is relative to the work directory, and FileUtils.openOutputStream
            // creates missing parent directories, so the target file exists even if nothing is
            // written to it later.
            output = new BufferedOutputStream(FileUtils.openOutputStream(new File(this.workDirectory, target)));

            // BooleanUtils.toBoolean accepts values such as true, on or yes in any case; anything
            // else, or a missing parameter, means a plain byte copy.
            if (BooleanUtils.toBoolean(resource.getParameterValue("needsRendering"))) {
                Map<String, Object> params = new HashMap<>();
                params.putAll(getDefaultVelocityContextForRenderer());
                // Handlers are added after the default context, so a handler key overrides a
                // context entry of the same name.
                params.putAll(this.exportEventHandlerMap);

                outputWriter = new OutputStreamWriter(output, "UTF-8");

                this.templateRenderer.render(this.template.getId(), source, params, outputWriter);
            } else {
                input = resource.getResource().getContentAsStream();

                if (input != null && output != null) {
                    IOUtils.copy(input, output);

                } else if (input == null) {
                    // Only logged: the target file created above stays empty and the monitor gets
                    // no warning.
                    logger.warn("Could not copy '" + source + "' to '" + target + "': Cannot read source file.");

                } else if (output == null) {
                    logger.warn("Could not copy '" + source + "' to '" + target + "': Cannot write target file.");
                }
            }
        } catch (IOException e) {
            logger.warn("Could not copy static resource from " + source + " to " + target, e);
            // Uses the current page's id, so this path needs at least one page to have been
            // exported.
            this.monitor.warn(getClass(), this.currentPage.getPageId(), "exporter.error.copy.static", target);
        } finally {
            IOUtils.closeQuietly(input);
            // The writer is closed before the stream so its buffered characters are flushed into
            // the stream first.
            IOUtils.closeQuietly(outputWriter);
            IOUtils.closeQuietly(output);
        }
    }

    protected void createOutputArtifact(OutputStream output) throws ExporterException {
        try {
            // Both filters accept everything, so every file and directory in the work directory
            // goes into the archive.
            ZipUtil.createZipFile(output, this.workDirectory, FileFilterUtils.trueFileFilter(), FileFilterUtils
                    .trueFileFilter());
        } catch (IOException e) {
            throw new ExporterException("An error occurred while creating the export artifact:", e);
        }
    }

    @Override
    public void cleanUp() throws ExporterException {
        logger.debug("Keeping working directory, will be deleted later by Confluence's cleanup job.");
    }

    @Override
    public MimeType getSaveContentType() {
        return MimeType.ZIP;
    }

    @Override
    public String createFileName() {
        // Example: a title of T and a version property of 2 give T-v2- followed by the current
        // time as yyyyMMdd_HHmm, a dot and the zip extension. If the version property is missing,
        // the text null appears in its place.
        String title = FileUtil.replaceIllegalCharacters(this.sourceTree.getDisplayTitle());
        String version = this.sourceTree.getProperties().get("version");
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
        String date = myFormat.format(new Date());
        return title + "-v" + version + "-" + date + "." + getSaveContentType().getExportExtension();
    }

    @Override
    public int getAdditionalWorkSteps(ScrollProcessingContext context) {
        // Covers the single finalProcessing pass that save runs after all pages.
        return 1; // 1 additional work step for the final processing
    }

    protected final ExporterContextItem getExporterContextItem() {
        // Built on the first call and reused, so every template sees the same context item.
        if (this.exporterContextItem == null) {
            this.exporterContextItem = prepareExporterContextItem();
        }
        return this.exporterContextItem;
    }

    /**
     * Creates the exporter context item that is passed to the renderers. It is created once and then cached by
     * {@link #getExporterContextItem()}. It must be implemented in the subclasses.
     *
     * @return The exporter context item.
     */
    protected abstract ExporterContextItem prepareExporterContextItem();

    public Map<String, ExportEventHandler> getExportEventHandlerMap() {
        return this.exportEventHandlerMap;
    }

    public void setExportMode(String exportMode) {
        this.exportMode = exportMode;
    }

    protected void setLinkNamingStrategy(LinkNamingStrategy linkNamingStrategy) {
        this.linkNamingStrategy = linkNamingStrategy;
    }

    /**
     * Creates a default context for subclasses to override and enhance with their own context. The context is created
     * on the first call and reused afterwards.
     *
     * @return The default velocity context.
     */
    @Override
    public Map<String, Object> getDefaultVelocityContextForRenderer() {
        // Built once; replacements are added after the built-in entries and can override them,
        // while pageHierarchyHelper is put last and always wins. Called before init, it would
        // cache a null helper.
        if (this.velocityContext == null) {
            this.velocityContext = new HashMap<>();
            this.velocityContext.put("context", getExporterContextItem());
            this.velocityContext.put("stringEscapeUtils", new StringEscapeUtils());
            this.velocityContext.put("stringUtils", new org.apache.commons.lang.StringUtils());
            this.velocityContext.put("encodingUtils", new EncodingUtil());
            this.velocityContext.put("i18n", new I18nContextItem(i18nResolver));
            this.velocityContext.put("dateTimeFormatter", new DateTimeFormatWrapper(this.localeManager));
            this.velocityContext.put("pageNumber", CURRENT_PAGE_NUMBER);
            this.velocityContext.put("totalNumberOfPages", TOTAL_PAGE_COUNT);
            this.velocityContext.putAll(getReplacements());
            this.velocityContext.put("pageHierarchyHelper", pageHierarchyHelper);
        }
        return this.velocityContext;
    }

    @Override
    public Monitor getMonitor() {
        return monitor;
    }

    @Override
    public File getWorkDirectory() {
        return workDirectory;
    }

    @Override
    public Page getCurrentPage() {
        return currentPage;
    }

    @Override
    public Stack<Element> getElementStack() {
        return elementStack;
    }

    @Override
    public int getCombinedSectionLevel() {
        return currentSectionLevel;
    }

    @Override
    public Source getSourceTree() {
        return sourceTree;
    }

    @Override
    public LinkNamingStrategy getLinkNamingStrategy() {
        return linkNamingStrategy;
    }

    @Override
    public String getExportMode() {
        return exportMode;
    }

    @Override
    public void setTemplate(Template template) {
        // A null template fails the instanceof test as well and is rejected.
        if (template instanceof TextTemplate) {
            this.template = (TextTemplate) template;
        } else {
            throw new IllegalStateException("This exporter only supports TextTemplate instances.");
        }
    }

    @Override
    public Template getTemplate() {
        return template;
    }

    @Override
    public void setReplacements(Map<String, Object> replacements) {
        // Has an effect on templates only if called before the Velocity context is first built.
        this.replacements = replacements;
    }

    @Override
    public Map<String, Object> getReplacements() {
        return replacements;
    }

    @Override
    public String getTypeIdentifier() {
        return typeIdentifier;
    }

    @Override
    public void setTypeIdentifier(String typeIdentifier) {
        this.typeIdentifier = typeIdentifier;
    }

    /**
     * Exporters may override this method to provide a list of properties that should be processed with Velocity if they
     * are set.
     */
    @Override
    public List<String> getConfigurationProperties() {
        List<String> properties = new ArrayList<>();
        properties.add("linkNamingStrategy.fileNameSchema");
        properties.add("linkNamingStrategy.whitespaceHandling");
        properties.add("linkNamingStrategy.extendedCharHandling");
        properties.add("linkNamingStrategy.extension");
        return properties;
    }


    /**
     * Exposed to templates as i18n; each call passes the key and any arguments straight to the
     * resolver.
     */
    public static class I18nContextItem {
        private final I18nResolver i18nResolver;

        public I18nContextItem(I18nResolver i18nResolver) {
            this.i18nResolver = i18nResolver;
        }

        public String getText(String key, Serializable... arguments) {
            return i18nResolver.getText(key, arguments);
        }

        public String getText(String key) {
            return i18nResolver.getText(key);
        }
    }
}
