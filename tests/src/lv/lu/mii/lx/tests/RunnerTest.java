/*
 * Checks the example transformation both through Runner in a child Java process, driven by TT, T,
 * M, IMM, SMM and TMM arguments, and through LxTransformationRunner inside the test JVM. Each test
 * starts from a fresh copy of the example and judges the run by the printed messages and by the
 * model files or repository contents afterwards.
 */
package lv.lu.mii.lx.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import lv.lu.mii.lx.repository.emfImpl.EMFLxModelRepository;
import lv.lu.mii.lx.runner.LxTransformationRunner;

import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;

/** Runner from the command line, and the runner classes embedded. */
public class RunnerTest {

	private static final String SUCCESS = "Transformation finished successfully.";
	private static final String FAILURE = "Transformation execution failed.";

	@Test
	public void runnerTransformsModelInPlace() throws Exception {
		File dir = Fixtures.copyExample();
		File jar = Fixtures.transformationJar(dir, "example.Transformation", false);
		// Each argument is a prefix and value: T takes the jar's URI, while M and IMM are paths
		// relative to the copied folder, the child process's working directory.
		String out = Fixtures.runRunner(dir, "TT:EMF", "T:" + jar.toURI(), "M:org.xmi", "IMM:org.ecore");
		assertTrue(out.startsWith("Running the EMF transformation "), out);
		assertTrue(out.contains(SUCCESS), out);
		String model = Fixtures.read(new File(dir, "org.xmi"));
		assertTrue(model.contains("name=\"Newcomer at Acme\""), model);
		// Ann's stored age of 30 plus one gives 31 in the file.
		assertTrue(model.contains("name=\"Ann\" age=\"31\""), model);
	}

	@Test
	public void runnerVariants() throws Exception {
		// no IMM: the metamodel comes from the jar
		File dir = Fixtures.copyExample();
		File jar = Fixtures.transformationJar(dir, "example.Transformation", true);
		// With org.ecore deleted, a successful run proves the metamodel was read from the jar.
		new File(dir, "org.ecore").delete();
		String out = Fixtures.runRunner(dir, "TT:EMF", "T:" + jar.toURI(), "M:org.xmi");
		assertTrue(out.contains(SUCCESS), out);
		assertTrue(Fixtures.read(new File(dir, "org.xmi")).contains("Newcomer at Acme"));

		// SMM and TMM: the source model stays, intermediate.xmi and target.xmi hold the result
		dir = Fixtures.copyExample();
		jar = Fixtures.transformationJar(dir, "example.Transformation", true);
		String ecore = new File(dir, "org.ecore").getPath();
		// The source and target metamodel are the same Ecore file.
		out = Fixtures.runRunner(dir, "TT:EMF", "T:" + jar.toURI(), "M:org.xmi", "SMM:" + ecore, "TMM:" + ecore);
		assertTrue(out.contains(SUCCESS), out);
		assertFalse(Fixtures.read(new File(dir, "org.xmi")).contains("Newcomer"));
		for (String result : new String[] { "intermediate.xmi", "target.xmi" }) {
			String model = Fixtures.read(new File(dir, result));
			// Both results carry the hired newcomer, an age of 40 raised to 41, and the untouched
			// Note text.
			assertTrue(model.contains("Newcomer at Acme") && model.contains("age=\"41\""), model);
			assertTrue(model.contains("founded 1990"), model);
		}
	}

	@Test
	public void runnerReportsFailures() throws Exception {
		File dir = Fixtures.copyExample();
		// A null main class means a manifest without Main-Class; the runner must print that reason
		// and the failure message.
		File jar = Fixtures.transformationJar(dir, null, false);
		String out = Fixtures.runRunner(dir, "TT:EMF", "T:" + jar.toURI(), "M:org.xmi", "IMM:org.ecore");
		assertTrue(out.contains("does not contain a 'Main-Class'") && out.contains(FAILURE), out);
	}

	@Test
	public void embeddedRunnerChangesRepository() throws Exception {
		File dir = Fixtures.copyExample();
		File jar = Fixtures.transformationJar(dir, "example.Transformation", false);
		EMFLxModelRepository repository = Fixtures.repository(dir);
		// Runs the jar with the test's class loader on the repository in memory; nothing is saved.
		new LxTransformationRunner(jar.toURI().toString(), getClass().getClassLoader()).run(repository);
		EObject company = repository.getObjects(repository.getClassByName("org::Company")).get(0);
		// Acme had Ann, Bob and Eve as employees, and the newcomer makes 4; the newcomer is Person
		// index 2, since Eve is a Manager and not in the Person list.
		assertEquals(4, ((java.util.List<?>) company.eGet(company.eClass().getEStructuralFeature("employees"))).size());
		assertEquals("Newcomer at Acme", repository.getAttributeValue(repository.getObject(repository.getClassByName("org::Person"), 2), "name"));
	}
}
