package com.k15t.scroll.confluence.web.rest;

import com.k15t.scroll.confluence.model.export.ExportDriver;
import com.k15t.scroll.confluence.model.export.ExportTask;

import host.HostTests;
import host.PluginClassLoaderRunner;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DELETE /async-tasks/{id} on an export that runs (behind the licence check, held before it loads its page until it is
 * interrupted): only its user may cancel it, the task is dropped and the export stops at its next step.
 */
@RunWith(PluginClassLoaderRunner.class)
public class AsynchronousTaskResourceIT {

    private static final String TASKS = "/rest/scroll-pdf/1.0/async-tasks/";


    @Test
    public void deleteByItsUserCancelsARunningExport() throws Exception {
        long pageId = HostTests.pageId("Home");
        CountDownLatch running = new CountDownLatch(1);
        ExportTask task = ExportDriver.createTask(pageId, "user", ExportDriver.loadExportScheme("bundled_default"), null,
                () -> {
                    running.countDown();
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
        String taskId = ExportDriver.start(task);
        assertTrue(running.await(30, TimeUnit.SECONDS));

        JsonNode status = HostTests.json(HostTests.request("user", "GET", TASKS + taskId, null, 200));
        assertFalse(status.get("finished").getBooleanValue());
        assertEquals("Starting the export.", status.get("message").getTextValue());
        assertTrue(HostTests.request("admin", "DELETE", TASKS + taskId, null, 500)
                .contains("You are not allowed to access this task."));
        HostTests.request("user", "DELETE", TASKS + taskId, null, 200);
        HostTests.request("user", "GET", TASKS + taskId, null, 404);
        HostTests.request("user", "GET", "/rest/scroll-pdf/1.0/export/" + taskId, null, 404);
        HostTests.request("user", "DELETE", TASKS + taskId, null, 404);

        long deadline = System.currentTimeMillis() + 30000;
        while (!"The export was canceled.".equals(task.getTaskStatus().getMessage())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals("The export was canceled.", task.getTaskStatus().getMessage());
        assertEquals(-1, task.getTaskStatus().getStatus());
    }
}
