package host;

import org.junit.runners.BlockJUnit4ClassRunner;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Runs a test class inside the started host's plug-in: the class and the test classes it uses (all but those of the
 * package host, which stay shared) are loaded from the test classes by a class loader below the plug-in's, so the test
 * can use the plug-in's own classes, which come from the plug-in jar and not from the test class path. Use it with
 * {@code @RunWith(PluginClassLoaderRunner.class)}. The test runner still loads the class from the test class path, where
 * the plug-in's classes are missing, so its methods must not need them to be verified: catch the plug-in's exceptions as
 * Exception, and create subclasses of its classes in helpers, not in the test class.
 */
public class PluginClassLoaderRunner extends BlockJUnit4ClassRunner {

    public PluginClassLoaderRunner(Class<?> testClass) throws Exception {
        super(load(testClass));
    }


    private static Class<?> load(Class<?> testClass) throws Exception {
        URL testClasses = testClass.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader pluginClassLoader = HostTests.host().getPluginContext().getClassLoader();
        return new URLClassLoader(new URL[]{testClasses}, pluginClassLoader) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null && !name.startsWith("host.") && findResource(name.replace('.', '/') + ".class") != null) {
                        loaded = findClass(name);
                    }
                    return loaded != null ? loaded : super.loadClass(name, resolve);
                }
            }
        }.loadClass(testClass.getName());
    }
}
