/*
 * Runs one export as an asynchronous task on a thread other than the one that built it. The
 * constructor records the page id, user id, export scheme and request, and copies the current
 * request cache. Once Spring has injected the fields, initialize creates the queued status. call
 * then puts the request context back on the running thread, creates a temp working directory, and
 * loads the page and scheme inside a transaction as the initiating user. It passes them to
 * ExportLogic and returns either the artifact or an error.zip built from the working directory,
 * the scheme and the stack trace, clearing its thread-locals on every exit.
 */
package com.k15t.scroll.confluence.model.export;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.confluence.util.logging.LoggingContext;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsCoordinates;
import com.k15t.scroll.confluence.license.LicenseProblemException;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.model.task.AsyncTask;
import com.k15t.scroll.confluence.model.task.AsyncTaskResult;
import com.k15t.scroll.confluence.model.task.DefaultTaskStatus;
import com.k15t.scroll.confluence.model.task.ExecutionExceptionResult;
import com.k15t.scroll.confluence.model.task.TaskStatus;
import com.k15t.scroll.confluence.services.domain.DomainObjectCreateException;
import com.k15t.scroll.confluence.services.domain.DomainObjectFactory;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.services.system.IllegalSystemStateException;
import com.k15t.scroll.confluence.util.ConfluenceUtil;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.k15t.scroll.core.util.FileUtil;
import com.k15t.scroll.core.util.ZipUtil;
import com.opensymphony.webwork.ServletActionContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.ValidationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Export archive task.
 */
public class ExportTask implements AsyncTask {

    private static final Logger logger = LoggerFactory.getLogger(ExportTask.class);

    /**
     * Metadata keys under which handleResult stores the download name and byte size in the task
     * status.
     */
    public static final String METADATA_FILENAME = "filename";
    public static final String METADATA_FILESIZE = "fileSize";

    /**
     * Fields filled by Spring autowiring: they are still null inside the constructor and become
     * usable from initialize onward.
     */
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private UserAccessor userAccessor;
    @Autowired
    private ApplicationProperties applicationProperties;
    @Autowired
    private DomainObjectFactory domainObjectFactory;
    @Autowired
    private ScopedI18nHelper scopedI18nHelper;
    /**
     * Used by createExportLogic to wire and initialize each ExportLogic, which is created with new
     * rather than by the container.
     */
    @Autowired
    private AutowireCapableBeanFactory beanFactory;
    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    private final long pageId;
    private final String userId;
    private final JaxbExportScheme jaxbExportScheme;
    private final ScrollVersionsCoordinates scrollVersionsCoordinates;
    /**
     * The originating HTTP request, kept so call can expose it through thread-locals on the thread
     * that runs the export.
     */
    private final HttpServletRequest request;
    /**
     * Holds a copy of the constructing thread's request cache, because the running thread does not
     * share it; call installs this map as that thread's cache.
     */
    private final Map<?, ?> requestCache = new HashMap<Object, Object>();

    /**
     * Assigned through setId; passed to ExportLogic and used in log messages, so it must be set
     * before call runs.
     */
    protected String id;
    /**
     * Created in initialize and shared with ExportLogic, which reports progress through the same
     * object that getTaskStatus returns.
     */
    protected TaskStatus taskStatus;




    public ExportTask(long pageId, String userId, JaxbExportScheme jaxbExportScheme,
                      ScrollVersionsCoordinates scrollVersionsCoordinates, HttpServletRequest request) {

        this.pageId = pageId;
        this.userId = userId;
        this.jaxbExportScheme = jaxbExportScheme;
        this.scrollVersionsCoordinates = scrollVersionsCoordinates;
        this.request = request;
        // Copies the entries present now; later changes to the original thread's cache are not
        // seen by the task.
        requestCache.putAll(RequestCacheThreadLocal.getRequestCache());
    }



    /**
     * Runs after injection and starts the status at 0 with the queued message key; it depends on
     * scopedI18nHelper already being injected.
     */
    @PostConstruct
    public void initialize() {
        this.taskStatus = new DefaultTaskStatus(this, 0, "export.task.status.queued", this.scopedI18nHelper);
    }

    /**
     * Looks up ServletContextThreadLocal.setRequest by reflection and invokes it as a static
     * method; every reflective failure, including a missing method, becomes an
     * IllegalStateException, and passing null clears the stored request.
     */
    private void setRequestInServletContextThreadLocal(HttpServletRequest request) {
    	
    	Method setRequestMethod;
		try {
			setRequestMethod = ServletContextThreadLocal.class.getMethod("setRequest", HttpServletRequest.class);
			if (setRequestMethod != null) {
				setRequestMethod.invoke(null, request);
			}
		} catch (SecurityException e) {
			throw new IllegalStateException("Couldn't set HTTP request in ServletContextThreadLocal:", e);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Couldn't set HTTP request in ServletContextThreadLocal:", e);
		}catch (IllegalArgumentException e) {
			throw new IllegalStateException("Couldn't set HTTP request in ServletContextThreadLocal:", e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Couldn't set HTTP request in ServletContextThreadLocal:", e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Couldn't set HTTP request in ServletContextThreadLocal:", e);
		}
    
    }
    
    /**
     * Outcomes: success returns an ExportTaskResult with metadata set; interruption and license or
     * system-state problems return null; other exceptions and OutOfMemoryError return an error-zip
     * result. An IOException from createWorkingDirectory is not caught here and propagates from
     * call.
     */
    @Override
    public AsyncTaskResult call() throws Exception {
        this.taskStatus.setMessage("export.task.status.starting", TaskStatus.SUCCESS);

        logger.debug("Starting to execute export task: " + this.getId());

        try {

            try {
                // These thread-locals mirror the originating request so logging, WebWork and
                // Confluence code read it as they would during the request; the finally block
                // resets each one.
                LoggingContext.setUrl(request.getRequestURI());
                LoggingContext.setUserName(request.getRemoteUser());
                LoggingContext.setReferer(request.getHeader("Referer"));
                ServletActionContext.setRequest(request);
                setRequestInServletContextThreadLocal(request);
                RequestCacheThreadLocal.setRequestCache(requestCache);

                // Created outside the inner try so that handleError still receives it and can zip
                // whatever the export left there.
                File workingDirectory = createWorkingDirectory(this.applicationProperties, this.scrollProductInfoProvider);
                ExportLogic exportLogic = createExportLogic(workingDirectory);
                try {
                    ExportLogicInput input = getExportLogicInput();
                    ExportArtifact artifact = exportLogic.performExport(input);
                    return handleResult(new ExportTaskResult(artifact));
                } catch (ExportInterruptedException ignore) {
                } catch (LicenseProblemException e) {
                    taskStatus.setCheckFailedMessage(e);
                } catch (IllegalSystemStateException e) {
                    taskStatus.setCheckFailedMessage(e);
                } catch (final Exception e) {
                    // The license and system-state cases are caught first; any remaining
                    // Exception, including runtime ones from the export, produces an error zip,
                    // and OutOfMemoryError uses its own message key.
                    return handleError(workingDirectory, e, "export.task.status.failed");
                } catch (final OutOfMemoryError e) {
                    return handleError(workingDirectory, e, "export.task.status.failed.oom");
                }

                // Reached only after an interruption or a failed check; those cases leave the
                // status as set above and produce no result object.
                return null;
            } catch (RuntimeException e) {
                // Catches runtime failures outside the inner catches, such as those raised while
                // setting thread-locals, while creating ExportLogic, or by handleError when the
                // error-zip temp directory cannot be created.
                logger.error("Initial logging of exception in asynchronous callable. This stacktrace *might* be repeated later in " +
                        " the log if the export artifact is downloaded.", e);
                this.taskStatus.setMessage("export.task.status.failed", TaskStatus.ERROR);
                return new ExecutionExceptionResult(e);
            }
        } finally {
            // Cleanup runs on every exit, so the request, logging context and cache do not stay on
            // the thread after the task.
            LoggingContext.clear();
            // explicitly set to null so no authenticated users stack on the thread.
            AuthenticatedUserThreadLocal.setUser(null);
            ServletActionContext.setRequest(null);
            setRequestInServletContextThreadLocal(null);
            RequestCacheThreadLocal.clearRequestCache();
        }
    }

    /**
     * Creates a fresh temp directory under Confluence's temp dir, using the short plugin key plus
     * a dash as the name prefix; it throws IOException when the directory cannot be made.
     */
    public static File createWorkingDirectory(ApplicationProperties applicationProperties,
                                              ScrollProductInfoProvider scrollProductInfoProvider) throws IOException {

        String prefix = scrollProductInfoProvider.getShortPluginKey() + "-";
        File confluenceTempDir = ConfluenceUtil.getConfluenceTempDir(applicationProperties);
        return FileUtil.createTempDirectory(prefix, confluenceTempDir);
    }

    /**
     * ExportLogic is built with new, so autowireBean injects its dependencies and initializeBean
     * runs its init callbacks under the name "exportLogic"; without these calls it would stay
     * unwired. It shares this task's id and status object.
     */
    protected ExportLogic createExportLogic(File workingDirectory) {
        ExportLogic exportLogic = new ExportLogic(this.id, this.taskStatus, workingDirectory);

        this.beanFactory.autowireBean(exportLogic);
        this.beanFactory.initializeBean(exportLogic, "exportLogic");

        return exportLogic;
    }

    protected ExportLogicInput getExportLogicInput() {

        // setupUser runs first inside the transaction, so the page and the scheme are loaded as
        // the initiating user.
        return this.transactionTemplate.execute(new TransactionCallback<ExportLogicInput>() {
            @Override
            public ExportLogicInput doInTransaction() {
                setupUser();

                final AbstractPage page = loadPage();
                final ExportScheme exportScheme = loadExportScheme();
                // The space key comes from the page's latest version rather than from the page
                // object itself.
                return new ExportLogicInput(page.getId(),
                        page.getLatestVersion().getSpaceKey(),
                        scrollVersionsCoordinates,
                        exportScheme);
            }
        });
    }

    protected void setupUser() {
        // An unknown userId leaves the thread's authenticated user unchanged instead of failing.
        User user = this.userAccessor.getUser(userId);
        if (user != null) {
            // we set the authenticated user so the export logic has the
            // permissions necessary to render content as the user that
            // initiated the export, not the user that downloads the
            // exported file (both users can be different)
            AuthenticatedUserThreadLocal.setUser(user);
        }
    }

    protected AbstractPage loadPage() {
        AbstractPage page = this.pageManager.getAbstractPage(pageId);
        // A null page becomes an IllegalArgumentException carrying the id, e.g. "Could not load
        // page with ID '42'."
        if (page == null) {
            throw new IllegalArgumentException("Could not load page with ID '" + pageId + "'.");
        }
        return page;
    }

    /**
     * Validates the JAXB scheme before converting it; validation and conversion failures both
     * become IllegalArgumentException with the cause attached.
     */
    protected ExportScheme loadExportScheme() {
        ExportScheme exportScheme;

        try {
            this.jaxbExportScheme.validate();
            exportScheme = this.domainObjectFactory.createExportScheme(this.jaxbExportScheme);
        } catch (ValidationException e) {
            throw new IllegalArgumentException("export scheme seems to be invalid", e);
        } catch (DomainObjectCreateException e) {
            throw new IllegalArgumentException("export scheme seems to be invalid", e);
        }
        return exportScheme;
    }

    /**
     * Copies the result's download name and its current file length into the status metadata, then
     * returns the same result, so success and error paths report the same way.
     */
    private ExportTaskResult handleResult(ExportTaskResult exportTaskResult) {

        this.taskStatus.getMetadata().put(METADATA_FILENAME, exportTaskResult.getFilename());
        this.taskStatus.getMetadata().put(METADATA_FILESIZE, exportTaskResult.getFileSize());

        return exportTaskResult;
    }

    /**
     * Logs the failure under the throwable's simple class name, sets the given message key with
     * ERROR status, and returns an unsuccessful result named error.zip whose file comes from
     * createErrorZip.
     */
    private ExportTaskResult handleError(File workingDirectory, Throwable t, String message, Object... params) {

        logger.error(t.getClass().getSimpleName() + " during export.", t);

        this.taskStatus.setMessage(message, TaskStatus.ERROR, params);

        return handleResult(new ExportTaskResult("error.zip", createErrorZip(workingDirectory, this.jaxbExportScheme, t), false));
    }

    /**
     * A staging temp dir collects workdir.zip, export-scheme.json (the scheme as JSON) and
     * stacktraces.txt (UTF-8), and is then zipped into a new temp file. A failure in any single
     * part is only logged, so the zip can lack entries. The staging dir is deleted in all cases.
     */
    private File createErrorZip(File workingDirectory, JaxbExportScheme jaxbExportScheme, Throwable error) {

        File tempDir = null;
        try {
            tempDir = FileUtil.createTempDirectory("scroll_error_zip_",
                    ConfluenceUtil.getConfluenceTempDir(this.applicationProperties));

            OutputStream out = null;
            // Skipped when the working directory is null or is not a directory.
            if (workingDirectory != null && workingDirectory.isDirectory()) {
                try {
                    out = new BufferedOutputStream(new FileOutputStream(new File(tempDir, "workdir.zip")));
                    ZipUtil.createZipFile(out, workingDirectory, FileFilterUtils.trueFileFilter(), FileFilterUtils.trueFileFilter());

                } catch (IOException e) {
                    logger.error("Could not create zip file from working directory '" + workingDirectory + "'.", e);
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }

            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.writeValue(new File(tempDir, "export-scheme.json"), jaxbExportScheme);
            } catch (Exception e) {
                logger.error("Could not serialize JAXB export scheme.", e);
            }

            if (error != null) {
                PrintStream ps = null;
                try {
                    out = new FileOutputStream(new File(tempDir, "stacktraces.txt"), true);
                    ps = new PrintStream(out, false, "UTF-8");
                    // printStackTrace also prints the chain of causes, so nested failures appear
                    // in the file.
                    error.printStackTrace(ps);
                    ps.flush();
                } catch (IOException e) {
                    logger.error("Could not write stacktrace to error zip temp directory '" + tempDir + "'.", e);
                } finally {
                    IOUtils.closeQuietly(ps);
                }
            }

            // Created in the JVM's default temp directory, not Confluence's; a null suffix gives
            // the name the default ".tmp" ending.
            File errorZip = File.createTempFile("scroll_error_zip-", null);
            try {
                out = new BufferedOutputStream(new FileOutputStream(errorZip));
                ZipUtil.createZipFile(out, tempDir, FileFilterUtils.trueFileFilter(), FileFilterUtils.trueFileFilter());

            } catch (IOException e) {
                logger.error("Could not create zip file from error zip temp directory '" + tempDir + "'.", e);
                // A failed final zip still returns the file, possibly empty or partial, so the
                // caller gets a download either way.
                return errorZip;
            } finally {
                IOUtils.closeQuietly(out);
            }
            return errorZip;
        } catch (IOException e) {
            // Also reached when creating the final temp file fails; call's outer catch turns this
            // into an ExecutionExceptionResult.
            throw new RuntimeException("Could not create temp dir for the error zip.", e);
        } finally {
            // ensure the temp dir is always removed, even if not successful
            FileUtils.deleteQuietly(tempDir);
        }
    }

    //################################################################################
    // AsyncTask Interface.
    //################################################################################

    public TaskStatus getTaskStatus() {
        // Null until initialize has run.
        return this.taskStatus;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getAuthorizedUser() {
        // This is the user the export runs as in setupUser.
        return this.userId;
    }
}
