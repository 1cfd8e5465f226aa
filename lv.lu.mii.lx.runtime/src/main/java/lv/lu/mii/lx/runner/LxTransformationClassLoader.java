package lv.lu.mii.lx.runner;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader for a single transformation: helper classpath entries and the transformation jar,
 * delegating to the runtime class loader as parent.
 */
class LxTransformationClassLoader extends URLClassLoader {

    private static URL[] getUrls(String jarUrl, String... helperJarUrls) throws MalformedURLException {
        // One slot per helper URL plus one for the transformation jar; with two helpers the array
        // has three entries and the jar sits at index 2.
        URL[] urls = new URL[1 + helperJarUrls.length];
        // The transformation jar goes last, after every helper jar, so classes in the helper jars
        // win when URLClassLoader searches in order.
        urls[helperJarUrls.length] = new URL(jarUrl);

        for (int i = 0; i < helperJarUrls.length; ++i) {
            urls[i] = new URL(helperJarUrls[i]);
        }

        return urls;
    }

    /**
     * Creates and instance of this class loader for a specific transformation to run.
     *
     * @param transformationJarUrl
     *            Complete path of a jar file to a transformation
     *            The implementation must advertise which of its java classes
     *            is the "Main-Class" by placing the following in META-INF/MANIFEST.MF:
     *                <pre>
     *                Main-Class: <fully qualified class name of the Main-Class>
     *                </pre>
     * @param runtimeClassLoader the parent class loader
     * @param helperClasspathUrls these are runtime class paths that are passed on directly on to {@code URLClassLoader}
     * @throws MalformedURLException if one of the given URLs is malformed
     */
    public LxTransformationClassLoader(String transformationJarUrl, ClassLoader runtimeClassLoader,
                                       String... helperClasspathUrls) throws MalformedURLException {
        super(getUrls(transformationJarUrl, helperClasspathUrls), runtimeClassLoader);
    }
}
