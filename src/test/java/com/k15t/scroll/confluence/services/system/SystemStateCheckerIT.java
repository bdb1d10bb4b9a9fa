package com.k15t.scroll.confluence.services.system;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.k15t.scroll.confluence.io.ResourceLoadingConfig;
import com.k15t.scroll.confluence.model.export.ExportDriver;
import com.k15t.scroll.confluence.services.io.ResourceLoadingConfigManager;

import host.HostTests;
import host.PluginClassLoaderRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.ApplicationContext;

import java.net.ServerSocket;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The system check that every export runs after the licence check: it passes in the started host, whose self-connection
 * test calls back the host's own base URL, and fails when resource loading points at a URL that does not answer.
 */
@RunWith(PluginClassLoaderRunner.class)
public class SystemStateCheckerIT {

    @Test
    public void fullSystemCheckPassesAndFailsWhenTheHostCannotReachItself() throws Exception {
        ApplicationContext context = HostTests.host().getPluginContext();
        SystemStateChecker checker = context.getBean(SystemStateChecker.class);
        ResourceLoadingConfigManager configManager = context.getBean(ResourceLoadingConfigManager.class);
        ResourceLoadingConfig config = configManager.getConfig();
        AuthenticatedUserThreadLocal.setUser(context.getBean(UserAccessor.class).getUser("user"));
        ServletContextThreadLocal.setRequest(ExportDriver.request());
        try {
            checker.performFullSystemCheck();

            int freePort;
            try (ServerSocket socket = new ServerSocket(0)) {
                freePort = socket.getLocalPort();
            }
            configManager.setConfig(new ResourceLoadingConfig(ResourceLoadingConfig.Type.CONFIGURED,
                    "http://localhost:" + freePort + "/confluence"));
            try {
                checker.performFullSystemCheck();
                fail("The connection test passed without a server.");
            } catch (Exception e) { // not caught by its type: the test runner's class loader does not know it
                assertTrue(e.toString(), e instanceof IllegalSystemStateException
                        && e.getMessage().contains("/admin/scroll-pdf/resource-loading-config.action"));
            }
        } finally {
            configManager.setConfig(config);
            AuthenticatedUserThreadLocal.setUser(null);
            ServletContextThreadLocal.setRequest(null);
        }
    }
}
