/*
 * Prepares the inputs the tests share from the examples folder: copyExample makes a fresh temp
 * folder holding the example metamodel and model, transformationJar compiles Transformation.java
 * against the runtime bundle and packs it into a jar in that folder, and runRunner starts Runner
 * in a child Java process built from installed bundle files. Tests call copyExample first and pass
 * its folder to the other helpers, so every class, jar and model file a test writes stays in its
 * own folder.
 */
package lv.lu.mii.lx.tests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import lv.lu.mii.lx.repository.emfImpl.EMFLxModelRepository;
import lv.lu.mii.lx.repository.emfImpl.EMFMetaModel;
import lv.lu.mii.lx.repository.emfImpl.EMFModel;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;

/** The example of examples/ as the tests use it: copied, compiled and packed like the README does. */
final class Fixtures {

	/**
	 * The system property lx.examples overrides the default, which is relative and so resolved
	 * against the working directory of the test JVM.
	 */
	static final File EXAMPLES = new File(System.getProperty("lx.examples", "../examples"));

	private Fixtures() {
	}

	/** A fresh folder holding copies of the example metamodel and model. */
	static File copyExample() throws IOException {
		// Each call makes a new folder, so a test that saves a model never changes the files
		// another test reads.
		File dir = Files.createTempDirectory("lx").toFile();
		for (String name : new String[] { "org.ecore", "org.xmi" }) {
			Files.copy(new File(EXAMPLES, name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return dir;
	}

	static File bundleFile(String bundleId) throws IOException {
		return FileLocator.getBundleFile(Platform.getBundle(bundleId));
	}

	/** Compiles the example transformation and packs it; mainClass null leaves Main-Class out. */
	static File transformationJar(File dir, String mainClass, boolean withMetamodels) throws IOException {
		File classes = new File(dir, "classes");
		classes.mkdirs();
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// Compiles only Transformation.java, with the runtime bundle as classpath; diagnostics go
		// into errors, and a non-zero result becomes an IOException carrying their text.
		int rc = compiler.run(null, null, errors, "-d", classes.getPath(), "-cp",
				bundleFile("lv.lu.mii.lx.runtime").getPath(),
				new File(EXAMPLES, "src/example/Transformation.java").getPath());
		if (rc != 0) {
			throw new IOException(errors.toString(StandardCharsets.UTF_8));
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (mainClass != null) {
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		}
		File jar = new File(dir, "transformation.jar");
		// The jar holds the example directory entry and the class, and with withMetamodels also
		// metamodels/org.ecore, which a run without an IMM argument takes its metamodel from.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry("example/"));
			out.putNextEntry(new JarEntry("example/Transformation.class"));
			Files.copy(new File(classes, "example/Transformation.class").toPath(), out);
			if (withMetamodels) {
				out.putNextEntry(new JarEntry("metamodels/"));
				out.putNextEntry(new JarEntry("metamodels/org.ecore"));
				Files.copy(new File(EXAMPLES, "org.ecore").toPath(), out);
			}
		}
		return jar;
	}

	/** The classpath that the launch delegate gives Runner. */
	static String runnerClasspath() throws IOException {
		// The three lx bundles plus EMF common, Ecore, XMI and OSGi, each as its installed bundle
		// file or folder, joined with the platform path separator.
		List<String> entries = new ArrayList<String>();
		for (String id : new String[] { "lv.lu.mii.lx.runtime", "lv.lu.mii.lx.runner", "lv.lu.mii.lx.repository.emfImpl",
				"org.eclipse.emf.common", "org.eclipse.emf.ecore", "org.eclipse.emf.ecore.xmi", "org.eclipse.osgi" }) {
			entries.add(bundleFile(id).getPath());
		}
		return String.join(File.pathSeparator, entries);
	}

	/** Runs Runner in its own JVM in dir and returns what it printed. */
	static String runRunner(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Uses the same Java installation as the test JVM.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(runnerClasspath());
		command.add("lv.lu.mii.lx.runner.Runner");
		for (String arg : args) {
			command.add(arg);
		}
		// The working directory is dir, so relative arguments such as M:org.xmi resolve to the
		// copied files; standard error is merged into the returned text.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		try (InputStream in = process.getInputStream()) {
			// Output is read to the end before waitFor; the exit code is not checked, callers
			// judge the run by the printed text.
			String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			process.waitFor();
			return out;
		}
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The example model of dir loaded under its metamodel, as a repository. */
	static EMFLxModelRepository repository(File dir) {
		// The metamodel is loaded from dir/org.ecore through a file URI and the model from
		// dir/org.xmi by absolute path.
		EMFMetaModel metaModel = new EMFMetaModel(URI.createFileURI(new File(dir, "org.ecore").getAbsolutePath()));
		return new EMFLxModelRepository(new EMFModel(metaModel, new File(dir, "org.xmi").getAbsolutePath()));
	}

	/** The saved model of dir read back in a fresh EMFModel. */
	static EMFLxModelRepository reload(File dir) {
		// A new EMFModel reads the file again, so the result shows what was written to disk rather
		// than any in-memory state.
		return repository(dir);
	}
}
