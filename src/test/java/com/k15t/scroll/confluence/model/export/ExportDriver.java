package com.k15t.scroll.confluence.model.export;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.confluence.core.builder.ScrollProcessingContextThreadLocal;
import com.k15t.scroll.confluence.core.context.DefaultConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.integration.comalaworkflows.ComalaWorkflowsUtil;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsAdapter;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsCoordinates;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.model.task.AsyncTaskResult;
import com.k15t.scroll.confluence.model.task.TaskStatus;
import com.k15t.scroll.confluence.services.domain.DomainObjectFactory;
import com.k15t.scroll.confluence.services.exportscheme.ExportSchemeManager;
import com.k15t.scroll.confluence.services.task.AsynchronousTaskManager;
import com.k15t.scroll.confluence.util.TimestampLog;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.k15t.scroll.core.builder.MonitorThreadLocal;
import com.k15t.scroll.core.extension.exporter.Exporter;
import com.k15t.scroll.core.extension.exporter.ExporterException;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.Matrix;
import com.lowagie.text.pdf.parser.PdfContentStreamProcessor;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import host.HostTests;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs exports of the started host's plug-in behind its licence check, for tests run with
 * {@code host.PluginClassLoaderRunner}: an {@link ExportTask} as ExportResource creates it, whose ExportLogic runs the
 * steps of {@link ExportLogic#performExport} that follow the system check, in their order, by reflection. The task runs
 * on the calling thread ({@link #export}) or on the plug-in's task manager ({@link #start}); the PDF is read with
 * iText.
 */
public final class ExportDriver {

    public static final String USER = "user";


    private ExportDriver() {
    }


    /** The PDF of the page tree, exported as the sample user "user" with the stored export scheme of the id. */
    public static byte[] export(long rootPageId, String exportSchemeId, ScrollVersionsCoordinates coordinates)
            throws Exception {
        return export(rootPageId, loadExportScheme(exportSchemeId), coordinates);
    }


    /** The PDF of the page tree, exported as the sample user "user"; coordinates may be null. */
    public static byte[] export(long rootPageId, JaxbExportScheme exportScheme, ScrollVersionsCoordinates coordinates)
            throws Exception {
        ExportTask task = createTask(rootPageId, USER, exportScheme, coordinates, null);
        AsyncTaskResult result = withPluginClassLoader(task::call);
        TaskStatus status = task.getTaskStatus();
        if (!(result instanceof ExportTaskResult) || !((ExportTaskResult) result).isExportSuccessful()) {
            throw new AssertionError("Export failed: " + status.getStatus() + " " + status.getMessage() + "\n"
                    + status.getStackTrace());
        }
        try (InputStream in = ((ExportTaskResult) result).getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }


    /** Runs the call on this thread with the plug-in's class loader as the context class loader. */
    private static <T> T withPluginClassLoader(Callable<T> call) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(ExportTask.class.getClassLoader());
        try {
            return call.call();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }


    /** The stored export scheme in its JAXB form, loaded as ExportResource loads it. */
    public static JaxbExportScheme loadExportScheme(final String exportSchemeId) throws Exception {
        final ApplicationContext context = HostTests.host().getPluginContext();
        return context.getBean(TransactionTemplate.class).execute(() -> {
            try {
                return context.getBean(DomainObjectFactory.class).createJaxbExportScheme(
                        context.getBean(ExportSchemeManager.class).getExportScheme(exportSchemeId));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }


    /**
     * An export task of the user, created and autowired as ExportResource does (with a request of its own, as the
     * export thread has one), whose export skips the system check; beforeExport (may be null) runs on the task's thread
     * before it loads the page and the scheme.
     */
    public static ExportTask createTask(long rootPageId, String userId, JaxbExportScheme exportScheme,
            ScrollVersionsCoordinates coordinates, Runnable beforeExport) throws Exception {
        ExportTask task = new DrivenExportTask(rootPageId, userId, exportScheme,
                coordinates != null ? coordinates : new ScrollVersionsCoordinates(rootPageId, null, null, null),
                beforeExport);
        AutowireCapableBeanFactory beanFactory = HostTests.host().getPluginContext().getAutowireCapableBeanFactory();
        beanFactory.autowireBean(task);
        beanFactory.initializeBean(task, "exportTask");
        return task;
    }


    private static class DrivenExportTask extends ExportTask {

        private final Runnable beforeExport;


        DrivenExportTask(long rootPageId, String userId, JaxbExportScheme exportScheme,
                ScrollVersionsCoordinates coordinates, Runnable beforeExport) throws Exception {
            super(rootPageId, userId, exportScheme, coordinates, request());
            this.beforeExport = beforeExport;
        }


        @Override
        protected ExportLogicInput getExportLogicInput() {
            if (beforeExport != null) {
                beforeExport.run();
            }
            return super.getExportLogicInput();
        }


        @Override
        protected ExportLogic createExportLogic(File workingDirectory) {
            final TaskStatus status = taskStatus;
            ExportLogic exportLogic = new ExportLogic(id, status, workingDirectory) {
                @Override
                public ExportArtifact performExport(ExportLogicInput input) throws ExporterException, IOException {
                    return performExportAfterSystemCheck(this, status, input);
                }
            };
            try {
                AutowireCapableBeanFactory beanFactory = HostTests.host().getPluginContext().getAutowireCapableBeanFactory();
                beanFactory.autowireBean(exportLogic);
                beanFactory.initializeBean(exportLogic, "exportLogic");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return exportLogic;
        }
    }


    /**
     * Starts the task as ExportResource does, through the plug-in's task manager, with the plug-in's class loader as the
     * context class loader as on the host's request threads (an export thread the manager creates keeps it); gives its id.
     */
    public static String start(ExportTask task) throws Exception {
        return withPluginClassLoader(() -> HostTests.host().getPluginContext().getBean(AsynchronousTaskManager.class)
                .startAsyncTask(task));
    }


    /** The status of the task as GET /async-tasks/{id} gives it to the user, once the task has finished. */
    public static JsonNode awaitStatus(String user, String taskId) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        JsonNode status;
        do {
            Thread.sleep(50);
            status = HostTests.json(HostTests.request(user, "GET", "/rest/scroll-pdf/1.0/async-tasks/" + taskId, null, 200));
        } while (!status.get("finished").getBooleanValue() && System.currentTimeMillis() < deadline);
        return status;
    }


    /** The text of each page of the PDF, one list entry per line. */
    public static List<List<String>> pageLines(PdfReader reader) throws IOException {
        List<List<String>> pages = new ArrayList<>();
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            pages.add(Arrays.asList(extractor.getTextFromPage(page).split("\\n")));
        }
        return pages;
    }


    /** The number (1-based) of the first page with the line, or 0. */
    public static int pageOf(List<List<String>> pages, String line) {
        for (int page = 0; page < pages.size(); page++) {
            if (pages.get(page).contains(line)) {
                return page + 1;
            }
        }
        return 0;
    }


    /** The number (1-based) of the first page with a line that contains the text, or 0. */
    public static int pageWith(List<List<String>> pages, String text) {
        for (int page = 0; page < pages.size(); page++) {
            if (pages.get(page).stream().anyMatch(line -> line.contains(text))) {
                return page + 1;
            }
        }
        return 0;
    }


    /** The document information of the PDF (Title, Author, Subject, Keywords, ...) as text. */
    public static Map<String, String> info(PdfReader pdf) {
        Map<String, String> info = new HashMap<>();
        pdf.getInfo().forEach((key, value) -> info.put(String.valueOf(key), String.valueOf(value)));
        return info;
    }


    /** The targets of the links on the page (1-based): "page N" for a link within the document, else the URI. */
    public static List<String> links(PdfReader reader, int page) {
        Map<Integer, Integer> pageNumbers = new HashMap<>();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            pageNumbers.put(reader.getPageOrigRef(i).getNumber(), i);
        }
        List<String> links = new ArrayList<>();
        PdfArray annotations = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
        for (int i = 0; annotations != null && i < annotations.size(); i++) {
            PdfDictionary action = annotations.getAsDict(i).getAsDict(PdfName.A);
            if (action != null && action.getAsArray(PdfName.D) != null) {
                links.add("page " + pageNumbers.get(action.getAsArray(PdfName.D).getAsIndirectObject(0).getNumber()));
            } else if (action != null && action.getAsString(PdfName.URI) != null) {
                links.add(action.getAsString(PdfName.URI).toString());
            }
        }
        return links;
    }


    /** The x position on the page (1-based) of each piece of text that it shows, in the order shown. */
    public static List<Map.Entry<String, Float>> textPositions(PdfReader reader, int page) throws IOException {
        final List<Map.Entry<String, Float>> positions = new ArrayList<>();
        PdfContentStreamProcessor processor = new PdfContentStreamProcessor() {
            @Override
            public void displayText(String text, Matrix endingTextMatrix) {
                positions.add(new AbstractMap.SimpleEntry<>(text, getCurrentTextMatrix().get(Matrix.I31)));
            }
        };
        processor.processContent(reader.getPageContent(page), reader.getPageN(page).getAsDict(PdfName.RESOURCES));
        return positions;
    }


    /** The width in pixels of each image the page (1-based) draws. */
    public static List<Integer> imageWidths(PdfReader reader, int page) {
        PdfDictionary xObjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        List<Integer> widths = new ArrayList<>();
        for (Object name : xObjects != null ? xObjects.getKeys() : Collections.emptySet()) {
            PdfDictionary xObject = (PdfDictionary) PdfReader.getPdfObject(xObjects.get((PdfName) name));
            if (PdfName.IMAGE.equals(xObject.get(PdfName.SUBTYPE))) {
                widths.add(xObject.getAsNumber(PdfName.WIDTH).intValue());
            }
        }
        return widths;
    }


    /** The body of ExportLogic.performExport after performSystemCheck. */
    private static ExportArtifact performExportAfterSystemCheck(ExportLogic logic, TaskStatus taskStatus,
            ExportLogicInput input) throws ExporterException, IOException {
        DefaultConfluenceScrollProcessingContext context = new DefaultConfluenceScrollProcessingContext();
        ScrollProcessingContextThreadLocal.setContext(context);
        try {
            ExportScheme exportScheme = input.getExportScheme();
            MonitorThreadLocal.setMonitor(new TaskStatusMonitor(taskStatus));
            context.setBuilderConfig(exportScheme.getPageBuilder().getBuilderConfig());
            context.setPageSelectionStrategy(exportScheme.getPageSelectionStrategy());
            context.setTaskStatus(taskStatus);
            context.setExportScheme(exportScheme);
            ComalaWorkflowsUtil.setupComalaWorkflowsContext(exportScheme);
            invoke(logic, "setupSourceTree", context, input.getPageId(), exportScheme,
                    input.getScrollVersionsCoordinates());
            if (input.getScrollVersionsCoordinates().hasValidCoordinates()) {
                ((ScrollVersionsAdapter) field(logic, "scrollVersionsAdapter")).setupScrollVersionsContext(context,
                        input.getSpaceKey(), input.getScrollVersionsCoordinates());
            }
            Exporter exporter = (Exporter) invoke(logic, "prepareExporter", context, exportScheme);
            invoke(logic, "exportAllPages", context, exportScheme);
            File tempFile = (File) invoke(logic, "createExportArtifact", exporter);
            invoke(logic, "addWorkDone", 1, 0);
            invoke(logic, "setSummaryMessage", ((TimestampLog) invoke(logic, "getTimestampLog")).getOverallDurationMillis());
            return new ExportArtifact(exporter.createFileName(), tempFile);
        } catch (ExportInterruptedException e) {
            taskStatus.setMessage("export.task.status.canceled", -1);
            throw e;
        } finally {
            MonitorThreadLocal.destroy();
            ScrollProcessingContextThreadLocal.destroy();
        }
    }


    /** Calls the method of ExportLogic by name and throws what it throws. */
    private static Object invoke(ExportLogic logic, String name, Object... args) throws ExporterException, IOException {
        try {
            for (Method method : ExportLogic.class.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(logic, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ExporterException) {
                throw (ExporterException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }


    private static Object field(ExportLogic logic, String name) {
        try {
            Field field = ExportLogic.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(logic);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * A request to the host's base URL as the plug-in gets it while it serves a user (a copy, as the export thread has
     * one): local address, port and scheme are those of the started host.
     */
    public static HttpServletRequest request() throws Exception {
        final URI baseUrl = new URI(HostTests.host().getBaseUrl());
        final Map<String, Object> answers = new HashMap<>();
        answers.put("getScheme", baseUrl.getScheme());
        answers.put("getServerName", baseUrl.getHost());
        answers.put("getServerPort", baseUrl.getPort());
        answers.put("getLocalName", baseUrl.getHost());
        answers.put("getLocalAddr", InetAddress.getByName(baseUrl.getHost()).getHostAddress());
        answers.put("getLocalPort", baseUrl.getPort());
        answers.put("getContextPath", baseUrl.getPath());
        answers.put("getRequestURI", baseUrl.getPath() + "/");
        answers.put("getRequestURL", new StringBuffer(baseUrl + "/"));
        answers.put("getLocale", Locale.getDefault());
        InvocationHandler handler = (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            return answers.containsKey(method.getName()) ? answers.get(method.getName())
                    : type == Enumeration.class ? Collections.emptyEnumeration()
                    : type == Map.class ? Collections.emptyMap()
                    : type == boolean.class ? false : type == int.class ? 0 : null;
        };
        return new ClonedHttpServletRequest((HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, handler));
    }
}
