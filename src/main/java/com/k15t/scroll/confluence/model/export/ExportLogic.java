/*
 * Runs one export task on the calling thread and returns the saved result. It checks license and
 * system state, puts a processing context and a progress monitor into thread locals, builds the
 * page source tree, prepares the exporter, exports every page depth-first and saves the output to
 * a file. Each step that reads Confluence data runs in its own transaction through
 * transactionTemplate, and checked exceptions thrown inside a callback are wrapped in runtime
 * exceptions and unwrapped afterwards. taskStatus receives progress and messages, timestampLog
 * collects step timings, and pageCount is set while building the tree and read for total work and
 * the summary.
 */
package com.k15t.scroll.confluence.model.export;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.logging.LoggingContext;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.confluence.core.builder.ScrollProcessingContextThreadLocal;
import com.k15t.scroll.confluence.core.context.ConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.core.context.DefaultConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.core.source.DelegatingSourceRenderer;
import com.k15t.scroll.confluence.integration.comalaworkflows.ComalaWorkflowsUtil;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsAdapter;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsConnector;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsCoordinates;
import com.k15t.scroll.confluence.integration.versions.SimpleScmIntegrationAdapter;
import com.k15t.scroll.confluence.license.LicenseProblemException;
import com.k15t.scroll.confluence.license.ScrollPluginLicenseManager;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.model.task.TaskStatus;
import com.k15t.scroll.confluence.services.link.LinkPreprocessor;
import com.k15t.scroll.confluence.services.system.IllegalSystemStateException;
import com.k15t.scroll.confluence.services.system.SystemStateChecker;
import com.k15t.scroll.confluence.services.task.ExportThread;
import com.k15t.scroll.confluence.util.TimestampLog;
import com.k15t.scroll.confluence.web.rest.WrappedRuntimeException;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Monitor;
import com.k15t.scroll.core.builder.MonitorThreadLocal;
import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.builder.SimpleSource;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.exporter.ExporterContextFactory;
import com.k15t.scroll.core.extension.exporter.Exporter;
import com.k15t.scroll.core.extension.exporter.ExporterException;
import com.k15t.scroll.core.extension.exporter.PersistableExporter;
import com.k15t.scroll.core.extension.template.Template;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.source.RenderedSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.util.ReflectionUtils;

public class ExportLogic {
    private static final Logger logger = LoggerFactory.getLogger(ExportLogic.class);
    /**
     * Timing statistics go to their own logger category, so they can be switched on or off apart
     * from this class's logger.
     */
    protected static final Logger timingLogger = LoggerFactory.getLogger("com.k15t.scroll.profiling");


    /**
     * The current page's permalink is put into LoggingContext under this key for the length of
     * that page's transaction, and removed in its finally block.
     */
    private static final String LOGGING_CTX_SCROLL_EXPORTED_PAGE_KEY = "scrollExportCurrentPage";


    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private ScrollVersionsConnector scrollVersionsConnector;
    @Autowired
    private SystemStateChecker systemStateChecker;
    @Autowired
    private ScrollPluginLicenseManager scrollPluginLicenseManager;
    @Autowired
    private ExporterContextFactory contextFactory;
    @Autowired
    private AutowireCapableBeanFactory autowireCapableBeanFactory;
    @Autowired
    private SimpleScmIntegrationAdapter simpleScmIntegrationAdapter;
    @Autowired
    private DelegatingSourceRenderer delegatingSourceRenderer;
    @Autowired
    private LinkPreprocessor linkPreprocessor;

    /**
     * Not autowired: initialize creates and wires it, so it is null until the post-construct
     * callback has run.
     */
    private ScrollVersionsAdapter scrollVersionsAdapter;

    private final String taskId;
    private final TaskStatus taskStatus;
    private final File workingDirectory;
    private final TimestampLog timestampLog;
    /**
     * Number of pages in the source tree, root included; set by setupSourceTree and read by
     * exportAllPages and setSummaryMessage.
     */
    private int pageCount;

    public ExportLogic(String taskId, TaskStatus taskStatus, File workingDirectory) {
        this.taskId = taskId;
        this.taskStatus = taskStatus;
        this.workingDirectory = workingDirectory;
        this.timestampLog = new TimestampLog();
    }

    /**
     * autowireBean injects the adapter's dependencies and initializeBean then runs its init
     * callbacks under the bean name "scrollVersionsAdapter"; both need autowireCapableBeanFactory,
     * so this must run after field injection.
     */
    @PostConstruct
    public void initialize() {
        this.scrollVersionsAdapter = new ScrollVersionsAdapter();
        autowireCapableBeanFactory.autowireBean(this.scrollVersionsAdapter);
        autowireCapableBeanFactory.initializeBean(this.scrollVersionsAdapter, "scrollVersionsAdapter");
    }

    public ExportArtifact performExport(ExportLogicInput input)
            throws ExporterException, IOException, LicenseProblemException, IllegalSystemStateException {
        // Runs before any thread local is set, so a failed check leaves nothing for the finally
        // block to clear.
        performSystemCheck(input);

        final DefaultConfluenceScrollProcessingContext context = new DefaultConfluenceScrollProcessingContext();
        // Set before the try so the finally block always removes it, keeping a pooled thread from
        // carrying this export's context into the next task.
        ScrollProcessingContextThreadLocal.setContext(context);

        try {
            logger.info("User '{}' started exporting page with ID '{}', using template '{}'.",
                    new Object[]{AuthenticatedUserThreadLocal.getUsername(),
                            input.getPageId(), getTemplateName(input)});

            // callInitWithTransaction and exportRecursively read this monitor back from the thread
            // local, so it must be set before the exporter is prepared.
            MonitorThreadLocal.setMonitor(new TaskStatusMonitor(this.taskStatus));

            context.setBuilderConfig(input.getExportScheme().getPageBuilder().getBuilderConfig());
            context.setPageSelectionStrategy(input.getExportScheme().getPageSelectionStrategy());
            context.setTaskStatus(this.taskStatus);
            context.setExportScheme(input.getExportScheme());

            ComalaWorkflowsUtil.setupComalaWorkflowsContext(input.getExportScheme());
            // Must come before prepareExporter and exportAllPages, which both read the source tree
            // and page count that this call stores.
            setupSourceTree(context, input.getPageId(), input.getExportScheme(), input.getScrollVersionsCoordinates());

            if (input.getScrollVersionsCoordinates().hasValidCoordinates()) {
                scrollVersionsAdapter.setupScrollVersionsContext(context, input.getSpaceKey(),
                        input.getScrollVersionsCoordinates());
            }

            // The exporter is fully initialized here, before any page is exported into it.
            Exporter exporter = prepareExporter(context, input.getExportScheme());

            exportAllPages(context, input.getExportScheme());

            File tempFile = createExportArtifact(exporter);

            timingLogger.info("Export timing statistics:\n{}", this.timestampLog);
            // Adds one unit of progress for the saved artifact, on top of the per-page units added
            // in exportRecursively.
            this.addWorkDone(1, TaskStatus.SUCCESS);
            setSummaryMessage(this.timestampLog.getOverallDurationMillis());

            return new ExportArtifact(exporter.createFileName(), tempFile);
        } catch (ExportInterruptedException e) {
            logger.info("ExportTask with ID {} has been interrupted and stopped.", taskId);
            setStatusMessage("export.task.status.canceled", TaskStatus.ERROR);
            throw e;
        } catch (RuntimeException e) {
            // Within a page's transaction the current source is still set when an exception
            // escapes, because clearing it happens only after the transaction returns; outside
            // page processing it is null and the message reads "<no page>".
            String pageName = context.getCurrentSource() != null ? context.getCurrentSource().getDisplayTitle() : "<no page>";
            throw new RuntimeException("RuntimeException occurred while processing page '" + pageName + "':", e);
        } finally {
            MonitorThreadLocal.destroy();
            ScrollProcessingContextThreadLocal.destroy();
        }
    }

    /**
     * Only a PersistableExporter has a template, so other exporters give a null name. A missing
     * template gives a null name, which is only logged.
     */
    private String getTemplateName(ExportLogicInput input) {
        Exporter schemeExporter = input.getExportScheme().getExporter();
        if (!(schemeExporter instanceof PersistableExporter)) {
            return null;
        }
        PersistableExporter exporter = (PersistableExporter) schemeExporter;
        Template template = exporter.getTemplate();
        return template != null ? template.getName() : null;
    }

    /**
     * Runs the license check, the full system check and, only with valid Scroll Versions
     * coordinates, the compatibility check in one transaction. The callback cannot throw checked
     * exceptions, so LicenseProblemException and IllegalSystemStateException travel out inside
     * WrappedRuntimeException and are rethrown with their own types here.
     */
    private void performSystemCheck(final ExportLogicInput input)
            throws LicenseProblemException, IllegalSystemStateException {
        logger.debug("Starting system checks.");
        setStatusMessage("export.task.status.system.check", 0);

        try {
            transactionTemplate.execute(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction() {
                    try {
                        scrollPluginLicenseManager.checkLicense();
                    } catch (LicenseProblemException e) {
                        throw new WrappedRuntimeException(e);
                    }
                    // Cancellation checkpoint between the license check and the longer system
                    // check, so a canceled task stops before further work.
                    ExportThread.stopExportIfInterrupted();
                    try {
                        systemStateChecker.performFullSystemCheck();
                        ExportThread.stopExportIfInterrupted();

                        if (input.getScrollVersionsCoordinates().hasValidCoordinates()) {
                            scrollVersionsConnector.performCompatibilityCheck();
                        }
                    } catch (IllegalSystemStateException e) {
                        throw new WrappedRuntimeException(e);
                    }

                    return null;
                }
            });
        } catch (WrappedRuntimeException e) {
            if (e.getCause() instanceof LicenseProblemException) {
                throw (LicenseProblemException) e.getCause();
            } else if (e.getCause() instanceof IllegalSystemStateException) {
                throw (IllegalSystemStateException) e.getCause();
            }
        }
    }

    /**
     * Picks one of three tree sources inside a transaction: full SCM integration when the
     * coordinates are valid, else simple SCM integration if the adapter accepts the page, else the
     * local page tree. The tree, a map from source id to source, and the page count are then
     * stored for later steps, and the whole step is timed as the initial step.
     */
    private void setupSourceTree(final DefaultConfluenceScrollProcessingContext context,
                                 final long pageId, final ExportScheme exportScheme,
                                 final ScrollVersionsCoordinates scrollVersionsCoordinates) {
        ExportThread.stopExportIfInterrupted();
        setStatusMessage("export.task.status.collecting.pages", TaskStatus.SUCCESS);
        this.timestampLog.logInitialStepStart();
        Source sourceTree = transactionTemplate.execute(new TransactionCallback<Source>() {
            @Override
            public Source doInTransaction() {
                if (scrollVersionsCoordinates.hasValidCoordinates()) {
                    logger.debug("Enabling full SCM integration.");
                    return scrollVersionsAdapter.createScrollVersionsSourceTree(context, scrollVersionsCoordinates, exportScheme);
                } else if (simpleScmIntegrationAdapter.shouldUseSimpleScmIntegration(pageId)) {
                    logger.debug("Enabling simple SCM integration.");
                    return simpleScmIntegrationAdapter.createSimpleScmIntegrationSourceTree(context, pageId, exportScheme);
                } else {
                    return createLocalSourceTree(pageId, exportScheme);
                }
            }
        });

        // The root is not among its own descendants, hence the +1: a root with three children that
        // each have two children reports 9 descendants, so 10 pages.
        setPageCount(sourceTree.getNoOfDescendants() + 1);

        // Built by iterating the whole tree; if two sources share an id, the one visited later
        // replaces the earlier entry.
        Map<String, Source> sourceMap = new HashMap<String, Source>();
        for (Source source : sourceTree) {
            sourceMap.put(source.getId(), source);
        }
        context.setSourceTree(sourceTree);
        context.setSourceMap(sourceMap);
        this.timestampLog.initSourceTree(sourceTree);
        this.timestampLog.logInitialStepStop();
    }

    /**
     * The root is a SimpleSource whose id is the page id as a decimal string; the export scheme's
     * page selection strategy expands it into the tree of pages to export. Protected, so a
     * subclass can supply another tree.
     */
    protected Source createLocalSourceTree(long pageId, ExportScheme exportScheme) {
        return exportScheme.getPageSelectionStrategy().getPageTree(new SimpleSource(Long.toString(pageId), null));
    }

    /**
     * A PersistableExporter first receives a replacement map built in a transaction from the
     * exporter, source tree, context and page builder; every exporter is then initialized. Both
     * parts read the source tree, so setupSourceTree must have run.
     */
    private Exporter prepareExporter(final ConfluenceScrollProcessingContext context, ExportScheme exportScheme)
            throws ExporterException {
        ExportThread.stopExportIfInterrupted();
        final Exporter exporter = exportScheme.getExporter();

        if (exporter instanceof PersistableExporter) {
            final PersistableExporter persistableExporter = (PersistableExporter) exporter;
            final PageBuilder pageBuilder = exportScheme.getPageBuilder();

            Map<String, Object> replacements = transactionTemplate
                    .execute(new TransactionCallback<Map<String, Object>>() {
                        @Override
                        public Map<String, Object> doInTransaction() {
                            return contextFactory.createContext(persistableExporter, context.getSourceTree(), context,
                                    pageBuilder);
                        }
                    });

            persistableExporter.setReplacements(replacements);
        }

        callInitWithTransaction(context, exporter, workingDirectory);
        return exporter;
    }

    /**
     * Same wrapping pattern as the other callbacks: an ExporterException from init leaves the
     * callback inside WrappingException and is rethrown as itself, while a WrappingException with
     * any other cause is rethrown as it is.
     */
    protected void callInitWithTransaction(final ConfluenceScrollProcessingContext context, final Exporter exporterToInit,
                                           final File workingDirectory) throws ExporterException {
        try {
            transactionTemplate.execute(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction() {
                    try {
                        exporterToInit.init(context.getSourceTree(), MonitorThreadLocal.getMonitor(), workingDirectory);
                    } catch (ExporterException e) {
                        throw new WrappingException(e);
                    }
                    return null;
                }
            });
        } catch (WrappingException e) {
            if (e.getCause() instanceof ExporterException) {
                throw (ExporterException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * Total work is the page count plus the exporter's extra steps, for example 10 pages and 2
     * extra steps give 12; export starts at the root with level 0.
     */
    private void exportAllPages(DefaultConfluenceScrollProcessingContext context, ExportScheme exportScheme) {
        ExportThread.stopExportIfInterrupted();
        ExportLogic.logger.info("Starting to export " + getPageCount() + " pages.");
        initTotalWork(getPageCount() + exportScheme.getExporter().getAdditionalWorkSteps(context));
        exportRecursively(context, exportScheme.getExporter(), context.getSourceTree(), 0, exportScheme.getPageBuilder());
    }

    /**
     * Visits pages in pre-order: each page is rendered, link-processed, built and exported in its
     * own transaction, and its children follow after that transaction has ended. A build or export
     * failure on the root (level 0) aborts the export; on a deeper page it is reported to the
     * monitor and log, no work unit is added, and the children are still exported.
     */
    protected void exportRecursively(final DefaultConfluenceScrollProcessingContext context, final Exporter exporter,
                                     final Source source, final int level, final PageBuilder pageBuilder) {
        ExportThread.stopExportIfInterrupted();
        context.setCurrentSource(source);

        transactionTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                Monitor monitor = MonitorThreadLocal.getMonitor();
                try {
                    // Null if the source has no permaLink property; it is passed to the logging
                    // context as it is.
                    String permaLink = source.getProperties().get("permaLink");
                    addToLoggingContext(LOGGING_CTX_SCROLL_EXPORTED_PAGE_KEY, permaLink);

                    setStatusMessage("export.task.status.current.progress", TaskStatus.SUCCESS, source.getDisplayTitle());
                    logger.info("Starting to export source '" + source.getDisplayTitle()
                            + " (id: " + source.getId() + ")'.");

                    long buildStartedTimestamp = System.currentTimeMillis();

                    logger.debug("Starting render phase.");
                    timestampLog.logRenderStart(source);
                    RenderedSource renderedSource = delegatingSourceRenderer.renderSource(source,
                            pageBuilder.getBuilderConfig());
                    timestampLog.logRenderEnd(source);
                    logger.debug("Finished render phase.");

                    // Links in the rendered content are processed between rendering and building,
                    // so the builder sees their processed form.
                    linkPreprocessor.processLinks(context, renderedSource.getContent());

                    logger.debug("Starting build phase.");
                    timestampLog.logBuildStart(renderedSource);
                    // The last argument tells the builder whether this page has children.
                    Page model = pageBuilder.build(context, renderedSource, source.getChildren().size() > 0);
                    timestampLog.logBuildEnd(renderedSource);
                    logger.debug("Finished build phase.");

                    logger.debug("Starting export phase.");
                    timestampLog.logExportStart(source);
                    exporter.export(context, model, level);
                    timestampLog.logExportEnd(source);
                    logger.debug("Finished export phase.");

                    // Covers render, link processing, build and export. Seconds are truncated by
                    // integer division: 7400 ms gives a warning with 7, 1800 ms an info message
                    // with 1, and 1000 ms or less gives no message.
                    long duration = System.currentTimeMillis() - buildStartedTimestamp;
                    if (duration > 5000) {
                        // Inside the anonymous callback, this.getClass() is the callback class,
                        // not ExportLogic.
                        monitor.warn(this.getClass(), source.getId(), "rest.service.export.performance.warn", model.getTitle(), duration / 1000);
                    } else if (duration > 1000) {
                        monitor.info(this.getClass(), source.getId(), "rest.service.export.performance.info", model.getTitle(), duration / 1000);
                    }

                    addWorkDone(1, TaskStatus.SUCCESS);
                } catch (BuilderException e) {
                    // The exception's own message goes to the monitor first; on the root, the
                    // RuntimeException is wrapped again by performExport with the page title.
                    monitor.error(this.getClass(), source.getId(), e.getMessage(), e.getI18nInfo());
                    // if root page cannot be exported it is a bit strange
                    // to complete the export therefore we throw an exception here
                    if (level == 0) {
                        throw new RuntimeException("Exception when parsing page.", e);
                    } else {
                        monitor.error(this.getClass(), source.getId(),
                                "export.task.status.page.export.failed", source.getTitle());
                        logger.error("Exception when parsing page '" + source.getTitle() + "'", e);
                    }
                } catch (ExporterException e) {
                    monitor.error(this.getClass(), source.getId(), e.getMessage(), e.getI18nInfo());
                    // if root page cannot be exported it is a bit strange
                    // to complete the export therefore we throw an exception here
                    if (level == 0) {
                        throw new RuntimeException("Exception when exporting page.", e);
                    } else {
                        monitor.error(this.getClass(), source.getId(),
                                "export.task.status.page.export.failed", source.getTitle());
                        logger.error("Exception when exporting page '" + source.getTitle() + "'", e);
                    }
                } finally {
                    // Runs on success and failure alike, so the next page never inherits this
                    // page's logging key.
                    LoggingContext.remove(LOGGING_CTX_SCROLL_EXPORTED_PAGE_KEY);
                }
                return null;
            }
        });
        // Cleared before recursing; each child sets itself as the current source at the start of
        // its own call.
        context.setCurrentSource(null);

        for (Source child : source.getChildren()) {
            exportRecursively(context, exporter, child, level + 1, pageBuilder);
        }
    }

    /**
     * Finds LoggingContext.put by reflection, trying the (String, Object) signature first and then
     * (String, String), and invokes it statically with a null target; ReflectionUtils.findMethod
     * returns null when no such method exists. Reflection failures are only logged, so a logging
     * context problem never stops an export.
     */
    private void addToLoggingContext(String key, String value) {
        try {
            Method put = ReflectionUtils.findMethod(LoggingContext.class, "put", new Class[]{String.class, Object.class});
            if (put != null) {
                put.invoke(null, key, value);
            } else {
                // fall back to the String-valued variant of put
                put = ReflectionUtils.findMethod(LoggingContext.class, "put", new Class[]{String.class, String.class});
                if (put != null) {
                    put.invoke(null, key, value);
                } else {
                    logger.warn("Could not find a suitable method to add the current page name to the logging context.");
                }
            }
        } catch (IllegalAccessException e) {
            logger.error("Error when adding current page to logging context.", e);
        } catch (InvocationTargetException e) {
            logger.error("Error when adding current page to logging context.", e);
        }
    }

    /**
     * Timed as the final step; the cancellation check runs first, so a canceled task writes no
     * file.
     */
    protected File createExportArtifact(Exporter exporter) throws ExporterException, IOException {
        ExportThread.stopExportIfInterrupted();
        logger.info("Export process finished, now saving export artifact.");
        setStatusMessage("export.task.status.creating", TaskStatus.SUCCESS);
        this.timestampLog.logFinalStepStart();
        File tempFile = save(exporter);
        this.timestampLog.logFinalStepStop();
        logger.debug("Export artifact stored in file: " + tempFile.getAbsolutePath());
        return tempFile;
    }

    private File save(final Exporter exporter) throws ExporterException, IOException {
        // The file is a sibling of the working directory, not inside it: a working directory at
        // /tmp/task42 gives /tmp/task42.export.
        final File tempFile = new File(this.workingDirectory.getAbsolutePath() + ".export");
        try {
            transactionTemplate.execute(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction() {
                    BufferedOutputStream output = null;
                    try {
                        output = new BufferedOutputStream(new FileOutputStream(tempFile));
                        // cleanUp runs only after save succeeds; the stream is closed quietly in
                        // the finally block either way.
                        exporter.save(output);
                        exporter.cleanUp();
                    } catch (ExporterException e) {
                        throw new WrappingException(e);
                    } catch (IOException e) {
                        throw new WrappingException(e);
                    } finally {
                        IOUtils.closeQuietly(output);
                    }
                    return null;
                }
            });
        } catch (WrappingException e) {
            // Restores the checked exception that save or cleanUp threw, so callers see
            // ExporterException or IOException rather than the wrapper.
            if (e.getCause() instanceof ExporterException) {
                throw (ExporterException) e.getCause();
            } else if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else {
                throw e;
            }
        }
        return tempFile;
    }

    /**
     * Sub-second parts are dropped: 125300 ms gives 125 seconds, shown as 2 minutes 5 seconds.
     */
    protected void setSummaryMessage(long millis) {
        long allSeconds = millis / 1000;
        long minutes = allSeconds / 60;
        long seconds = allSeconds % 60;
        this.setStatusMessage("export.task.status.summary", TaskStatus.SUCCESS, getPageCount(), minutes, seconds);
    }

    /**
     * The message is a key that is passed on with statusCode and params to taskStatus; params fill
     * the message's placeholders.
     */
    protected void setStatusMessage(String message, int statusCode, Object... params) {
        this.taskStatus.setMessage(message, statusCode, params);
    }

    protected void addWorkDone(int workDone, int statusCode) {
        this.taskStatus.addWorkDone(workDone, statusCode);
    }

    protected void initTotalWork(int totalWork) {
        this.taskStatus.setTotalWork(totalWork);
    }

    protected int getPageCount() {
        return pageCount;
    }

    protected void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    protected TimestampLog getTimestampLog() {
        return this.timestampLog;
    }

    /**
     * A non-static inner class, so each instance also holds a reference to its ExportLogic; it
     * carries checked exceptions out of transaction callbacks until the caller unwraps them.
     */
    public class WrappingException extends RuntimeException {

        public WrappingException() {
            super();
        }

        public WrappingException(String message, Throwable cause) {
            super(message, cause);
        }

        public WrappingException(String message) {
            super(message);
        }

        public WrappingException(Throwable cause) {
            super(cause);
        }
    }
}
