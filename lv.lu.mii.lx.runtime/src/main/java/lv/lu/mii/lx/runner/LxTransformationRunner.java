package lv.lu.mii.lx.runner;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.Attributes;

import lv.lu.mii.lx.repository.ILxModelRepository;

public class LxTransformationRunner {
    private static final String MOLA_PROCEDURE_NAME = "L0_Func__mainMOLAfunction";

    private Constructor<?> transformationConstructor;
    private Method mainProcedure;

    private Object realRunner;
    private Method realRunnerWithRepositoryRunMethod;
    private Method realRunnerWithoutRepositoryRunMethod;

    protected void initialize(String transformationJarUrl, ClassLoader runtimeClassLoader) throws Exception {
        // Spaces are escaped so the path survives as a jar URL; the "!/" suffix addresses the jar
        // root, which is where the manifest is read from.
        URL jarUrl = new URL("jar", "", transformationJarUrl.replaceAll(" ", "%20") + "!/");
        JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
        String mainClassName;
        String mainProcedureName;

        // the jar file is closed once the manifest has been read
        try {
            Attributes attr = connection.getMainAttributes();
            mainClassName = attr != null ? attr.getValue(Attributes.Name.MAIN_CLASS) : null;

            if (mainClassName == null) {
                throw new IOException(transformationJarUrl + " does not contain a 'Main-Class'"
                        + " manifest attribute");
            }

            // Main-Procedure is optional; when it is absent the runner falls back to the MOLA
            // entry procedure name.
            mainProcedureName = attr != null ? attr.getValue("Main-Procedure") : null;

            if (mainProcedureName == null) {
                mainProcedureName = MOLA_PROCEDURE_NAME;
            }
        } finally {
            // Runs even when Main-Class is missing, so the jar file is never left open after an
            // IOException.
            connection.getJarFile().close();
        }

        Class<?> mainClass = runtimeClassLoader.loadClass(mainClassName);
        // The main class must declare a public constructor taking exactly an ILxModelRepository.
        transformationConstructor = mainClass.getConstructor(ILxModelRepository.class);
        mainProcedure = mainClass.getMethod(mainProcedureName);
        mainProcedure.setAccessible(true);
        int mods = mainProcedure.getModifiers();

        // Only a public method returning void is accepted; any other kind of match is reported as
        // if the method did not exist.
        if (mainProcedure.getReturnType() != void.class || !Modifier.isPublic(mods)) {
            throw new NoSuchMethodException(mainProcedureName);
        }
    }

    /**
     * Creates an instance of {@code LxTransformationRunner} using the
     * transformationJarUrl and runtimeClassLoader arguments of which are
     * passed to {@link #LxTransformationRunner(String, ClassLoader, boolean, String...)}
     * with {@code ensureClassloaderConsistency} set to {@code true} and with empty
     * {@code helperClasspathUrls}.
     *
     * @param transformationJarUrl see {@link #LxTransformationRunner(String, ClassLoader, boolean, String...)}
     * @param runtimeClassLoader see {@link #LxTransformationRunner(String, ClassLoader, boolean, String...)}
     * @throws Exception see {@link #LxTransformationRunner(String, ClassLoader, boolean, String...)}
     */
    public LxTransformationRunner(String transformationJarUrl, ClassLoader runtimeClassLoader) throws Exception {
        this(transformationJarUrl, runtimeClassLoader, true);
    }

    /**
     * Creates an instance of {@code LxTransformationRunner}.
     *
     * @param transformationJarUrl see arguments of {@link LxTransformationClassLoader}
     * @param runtimeClassLoader see arguments of {@link LxTransformationClassLoader}
     * @param ensureClassloaderConsistency if {@code true}, then copy this TransformationRunner to the
     *         transformation-specific class loader and run from there
     * @param helperClasspathUrls see arguments of {@link LxTransformationClassLoader}
     * @throws Exception see arguments of {@link LxTransformationClassLoader}
     */
    public LxTransformationRunner(String transformationJarUrl, ClassLoader runtimeClassLoader,
                                  boolean ensureClassloaderConsistency, String... helperClasspathUrls) throws Exception {
        if (ensureClassloaderConsistency) {
            LxTransformationClassLoader loader = new LxTransformationClassLoader(transformationJarUrl, runtimeClassLoader, helperClasspathUrls);
            // Loading this class again through the transformation loader gives a runner whose
            // ILxModelRepository type matches the one the transformation sees, so the reflective
            // constructor and method lookups succeed.
            Class<?> realRunnerClass = loader.loadClass(this.getClass().getName());
            Class<?> iLxModelRepositoryClass = loader.loadClass(ILxModelRepository.class.getName());
            Constructor<?> realRunnerConstructor =
                    realRunnerClass.getConstructor(String.class, ClassLoader.class, boolean.class, String[].class);

            // false stops the nested runner from creating yet another loader; it initializes
            // directly in the transformation loader.
            realRunner = realRunnerConstructor.newInstance(transformationJarUrl, loader, false, new String[] {});
            realRunnerWithRepositoryRunMethod = realRunnerClass.getMethod("run", iLxModelRepositoryClass);
            // The varargs run method is looked up by its Object[] signature.
            realRunnerWithoutRepositoryRunMethod = realRunnerClass.getMethod("run", Object[].class);
        } else {
            initialize(transformationJarUrl, runtimeClassLoader);
        }
    }

    public void run(ILxModelRepository<?, ?, ?> repository) throws Exception {
        // realRunner is null only when the runner was built without ensureClassloaderConsistency,
        // and only then were the constructor and main procedure initialized.
        if (realRunner == null) {
            Object transformationObject = transformationConstructor.newInstance(repository);
            mainProcedure.invoke(transformationObject);
        } else {
            realRunnerWithRepositoryRunMethod.invoke(realRunner, repository);
        }
    }

    public void run(Object... parameters) throws Exception {
        if (realRunner == null) {
            runInternal(parameters);
        } else {
            // The parameters array is wrapped so invoke passes it as the single varargs argument
            // instead of spreading it into separate arguments.
            realRunnerWithoutRepositoryRunMethod.invoke(realRunner, new Object[] {parameters});
        }
    }

    /**
     * Subclasses override this; the base runner only supports running with a repository.
     */
    protected void runInternal(Object... parameters) throws Exception {
        throw new UnsupportedOperationException("Only sub-classes provide implementation of this method");
    }

}
