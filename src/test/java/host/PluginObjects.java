package host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.PluginAccessor;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The plug-in's own classes and objects in the started host: the integration tests see the plug-in's classes only
 * through the host's class loader for its jar, so they create and call them by name.
 */
public final class PluginObjects {

    private static final String PLUGIN_KEY = "com.k15t.scroll.scroll-pdf";


    private PluginObjects() {
    }


    public static Class<?> type(String className) throws Exception {
        return Class.forName(className, true, HostTests.host().getPluginContext().getClassLoader());
    }


    /** The bean of the class in the plug-in's Spring context. */
    public static Object bean(String className) throws Exception {
        return HostTests.host().getPluginContext().getBean(type(className));
    }


    /** A new instance of the module of the plug-in with that key. */
    public static Object module(String moduleKey) throws Exception {
        return HostTests.host().getHostContext().getBean(PluginAccessor.class)
                .getEnabledPluginModule(PLUGIN_KEY + ":" + moduleKey).getModule();
    }


    public static Object create(String className, Object... args) throws Exception {
        return unwrap(() -> ConstructorUtils.invokeConstructor(type(className), args));
    }


    /** Calls the accessible method of the name that takes the arguments; an exception it throws is thrown as is. */
    public static Object call(Object target, String method, Object... args) throws Exception {
        return unwrap(() -> MethodUtils.invokeMethod(target, method, args));
    }


    public static Object callStatic(String className, String method, Object... args) throws Exception {
        return unwrap(() -> MethodUtils.invokeStaticMethod(type(className), method, args));
    }


    /**
     * Runs the call with what the host gives a thread of the plug-in that serves a request of the user (null:
     * anonymous): the plug-in's class loader, the signed-in user and the request (to the host's base URL, on the
     * loopback address).
     */
    public static Object asRequestOf(String user, Call call) throws Exception {
        Host host = HostTests.host();
        URI baseUrl = new URI(host.getBaseUrl());
        Map<String, Object> attributes = new HashMap<>();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLocalAddr":
                            return "127.0.0.1";
                        case "getLocalPort":
                            return baseUrl.getPort();
                        case "getContextPath":
                            return baseUrl.getPath();
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            return attributes.put((String) args[0], args[1]);
                        default:
                            return method.getReturnType() == boolean.class ? (Object) false : null;
                    }
                });
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(host.getPluginContext().getClassLoader());
        AuthenticatedUserThreadLocal.setUser(user != null ? host.getHostContext().getBean(UserAccessor.class).getUser(user) : null);
        ServletContextThreadLocal.setRequest(request);
        try {
            return call.call();
        } finally {
            ServletContextThreadLocal.setRequest(null);
            AuthenticatedUserThreadLocal.setUser(null);
            thread.setContextClassLoader(previous);
        }
    }


    public interface Call {
        Object call() throws Exception;
    }


    private static Object unwrap(Call call) throws Exception {
        try {
            return call.call();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
