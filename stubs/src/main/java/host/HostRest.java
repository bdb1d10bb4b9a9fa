// Stand-in for the host (Confluence) that loads the plug-in: serves a REST module of the plug-in with Jersey.
package host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.dom4j.Element;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.Servlet;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * A Jersey servlet for the resources and providers in the packages of a {@code <rest>} module, with Jackson's JAXB
 * JSON provider. The plug-in's context creates and autowires them; a method needs a signed-in user unless it or its
 * class is {@link AnonymousAllowed}.
 */
class HostRest {

    static Servlet servlet(Host host, Element module) throws IOException, ClassNotFoundException {
        Set<Class<?>> classes = new HashSet<>(Collections.singleton(JacksonJaxbJsonProvider.class));
        try (JarFile jarFile = new JarFile(host.jar)) {
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                for (Element restPackage : Host.elements(module, "package")) {
                    String name = entry.getName();
                    if (name.startsWith(restPackage.getTextTrim().replace('.', '/') + "/") && name.endsWith(".class")
                            && !name.contains("$")) {
                        Class<?> type = host.classLoader.loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
                        if (type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class)) {
                            classes.add(type);
                        }
                    }
                }
            }
        }
        DefaultResourceConfig config = new DefaultResourceConfig(classes);
        // The only access check here is for a signed-in user; unlike the Atlassian REST plug-in,
        // this stub applies no XSRF token check to requests that change data.
        config.getResourceFilterFactories().add((ResourceFilterFactory) method ->
                method.isAnnotationPresent(AnonymousAllowed.class)
                        || method.getResource().getResourceClass().isAnnotationPresent(AnonymousAllowed.class)
                        ? null : Collections.<ResourceFilter>singletonList(new ResourceFilter() {
                            @Override
                            public ContainerRequestFilter getRequestFilter() {
                                return request -> {
                                    if (AuthenticatedUserThreadLocal.get() == null) {
                                        throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                                    }
                                    return request;
                                };
                            }

                            @Override
                            public ContainerResponseFilter getResponseFilter() {
                                return null;
                            }
                        }));
        IoCComponentProviderFactory pluginComponents = new IoCComponentProviderFactory() {
            @Override
            public IoCComponentProvider getComponentProvider(Class<?> type) {
                return type.getClassLoader() != host.classLoader ? null : new IoCInstantiatedComponentProvider() {
                    @Override
                    public Object getInstance() {
                        return host.pluginContext.getAutowireCapableBeanFactory().createBean(type);
                    }

                    @Override
                    public Object getInjectableInstance(Object instance) {
                        return instance;
                    }
                };
            }

            @Override
            public IoCComponentProvider getComponentProvider(ComponentContext context, Class<?> type) {
                return getComponentProvider(type);
            }
        };
        return new ServletContainer(config) {
            @Override
            protected void initiate(ResourceConfig resourceConfig, WebApplication webApplication) {
                webApplication.initiate(resourceConfig, pluginComponents);
            }
        };
    }
}
