/*
 * Exercises the lx launch support inside a running Eclipse workbench. launchOutput launches a
 * configuration of the lx type and waits for its console text; newTab builds the main tab in a
 * shell with a proxy dialog, and find and button walk its widget tree so tests can type into
 * fields and press buttons as a user would; runtimeInstalled evaluates the isRuntimeInstalled
 * property tester through an expression parsed from XML. waitFor dispatches pending display events
 * while it polls, which only happens when the test runs on the UI thread.
 */
package lv.lu.mii.lx.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import lv.lu.mii.lx.runner.launcher.MainLxTab;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.console.TextConsole;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** The lx launch configuration, its tab and the property tester inside Eclipse. */
public class LaunchTest {

	/**
	 * Id the launch manager resolves to the lx launch configuration type.
	 */
	private static final String TYPE = "lv.lu.mii.lx.runner.launchConfigurationType";

	private static ILaunchConfigurationWorkingCopy newConfiguration(String name) throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(TYPE);
		// A null container keeps the working copy in the local metadata area instead of in a
		// workspace project.
		return type.newInstance(null, name);
	}

	/**
	 * Polls for at most 120000 ms; on timeout it returns quietly and the assertions that follow
	 * report the failure. Each round runs pending UI events, so work queued on the display thread
	 * can go on while the test waits; off the UI thread Display.getCurrent is null and it only
	 * sleeps.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			while (display != null && display.readAndDispatch()) {
			}
			Thread.sleep(20);
		}
	}

	/** Launches the configuration in run mode and returns its output as the console shows it. */
	private static String launchOutput(ILaunchConfigurationWorkingCopy configuration) throws Exception {
		// Only the first process of the launch is read.
		ILaunch launch = configuration.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
		IProcess process = launch.getProcesses()[0];
		waitFor(process::isTerminated);
		// Process termination alone does not mean the console has its text yet, so the wait goes
		// on until the document contains "Transformation ", which both the success and the failure
		// message start with.
		waitFor(() -> DebugUITools.getConsole(process) != null
				&& ((TextConsole) DebugUITools.getConsole(process)).getDocument().get().contains("Transformation "));
		return ((TextConsole) DebugUITools.getConsole(process)).getDocument().get();
	}

	@Test
	public void launchRunsTransformation() throws Exception {
		File dir = Fixtures.copyExample();
		File jar = Fixtures.transformationJar(dir, "example.Transformation", false);
		ILaunchConfigurationWorkingCopy configuration = newConfiguration("lx-launch");
		// The jar is built without metamodels, so the metamodel must come from the intermediate
		// metamodels list set below.
		configuration.setAttribute("CNF_TRANSFORMATION_IMPLEMENTATION", "EMF");
		configuration.setAttribute("CNF_TRANSFORMATION", jar.getPath());
		configuration.setAttribute("CNF_EMF_MODELS", List.of(new File(dir, "org.xmi").getPath()));
		configuration.setAttribute("CNF_EMF_INTERMEDIATE_METAMODELS", List.of(new File(dir, "org.ecore").getPath()));
		// The working directory is the copied folder, so the run changes only that copy of the
		// model.
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, dir.getPath());

		String out = launchOutput(configuration);
		assertTrue(out.contains("Transformation finished successfully."), out);
		// The model file itself is rewritten: the transformation hired a newcomer for the company
		// named Acme.
		assertTrue(Fixtures.read(new File(dir, "org.xmi")).contains("Newcomer at Acme"));

		// a configuration without models still starts Runner, which reports the outcome
		configuration.removeAttribute("CNF_EMF_MODELS");
		out = launchOutput(configuration);
		// With no models the launch still prints the runner's opening line; only that start is
		// checked, not whether the run succeeded.
		assertTrue(out.startsWith("Running the EMF transformation "), out);
	}

	/**
	 * Builds the main tab the way the launch dialog does. The dialog is a dynamic proxy that
	 * answers getMode with run mode and null for every other method, so any tab code calling other
	 * dialog methods receives null; index 0 is the main tab because the tab group lists it first.
	 */
	private static MainLxTab newTab(Shell shell) throws Exception {
		ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault()
				.getTabGroup(DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE), ILaunchManager.RUN_MODE);
		ILaunchConfigurationDialog dialog = (ILaunchConfigurationDialog) Proxy.newProxyInstance(
				LaunchTest.class.getClassLoader(), new Class<?>[] { ILaunchConfigurationDialog.class },
				(proxy, method, args) -> method.getName().equals("getMode") ? ILaunchManager.RUN_MODE : null);
		group.createTabs(dialog, ILaunchManager.RUN_MODE);
		MainLxTab tab = (MainLxTab) group.getTabs()[0];
		tab.setLaunchConfigurationDialog(dialog);
		tab.createControl(new Composite(shell, SWT.NONE));
		return tab;
	}

	/**
	 * Depth-first, parent before children, so the list follows widget creation order, which the
	 * index-based lookups in the tests depend on.
	 */
	private static <T extends Control> List<T> find(Control control, Class<T> kind, List<T> found) {
		if (kind.isInstance(control)) {
			found.add(kind.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				find(child, kind, found);
			}
		}
		return found;
	}

	/**
	 * Returns the first button in the tree whose text equals label exactly, or fails with an
	 * AssertionError carrying the label.
	 */
	private static Button button(Control parent, String label) {
		for (Button button : find(parent, Button.class, new ArrayList<Button>())) {
			if (label.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError(label);
	}

	@Test
	public void tabAppliesAndReloadsConfiguration() throws Exception {
		File dir = Fixtures.copyExample();
		File jar = Fixtures.transformationJar(dir, "example.Transformation", true);
		String model = new File(dir, "org.xmi").getPath();
		Shell shell = new Shell(Display.getCurrent());
		try {
			ILaunchConfigurationWorkingCopy configuration = newConfiguration("lx-tab");
			MainLxTab tab = newTab(shell);
			assertNotNull(tab.getImage());
			tab.initializeFrom(configuration);
			// text fields in creation order: transformation, the two JGralab ones, then EMF model
			List<Text> texts = find(tab.getControl(), Text.class, new ArrayList<Text>());
			// Index 0 is the transformation path field.
			texts.get(0).setText(jar.getPath());
			Text modelInput = texts.get(3);
			modelInput.setText(model);
			// Searching only the model field's parent picks the Add button beside that field.
			Button add = button(modelInput.getParent(), "Add");
			assertTrue(add.isEnabled());
			// Runs the button's selection listeners as a click would; performApply then writes
			// what the tab holds into the configuration.
			add.notifyListeners(SWT.Selection, new Event());
			tab.performApply(configuration);
			assertTrue(tab.isValid(configuration), tab.getErrorMessage());

			// A second tab with new widgets, so whatever it shows can only come from the
			// configuration that performApply wrote.
			MainLxTab reloaded = newTab(shell);
			reloaded.initializeFrom(configuration);
			List<Text> reloadedTexts = find(reloaded.getControl(), Text.class, new ArrayList<Text>());
			assertEquals(jar.getPath(), reloadedTexts.get(0).getText());
			Table models = find(reloadedTexts.get(3).getParent(), Table.class, new ArrayList<Table>()).get(0);
			assertEquals(1, models.getItemCount());
			assertEquals(model, models.getItem(0).getText());
			assertTrue(button(reloaded.getControl(), "EMF").getSelection());
			assertTrue(reloaded.isValid(configuration), reloaded.getErrorMessage());

			// the intermediate metamodel check follows each loaded transformation
			Button intermediate = button(reloaded.getControl(), "Use provided intermediate metamodel");
			// The same tab is loaded in turn with a jar without metamodels and then with one
			// carrying them, so each initializeFrom must reset what the previous load left in the
			// checkbox.
			ILaunchConfigurationWorkingCopy plain = newConfiguration("lx-plain");
			plain.setAttribute("CNF_TRANSFORMATION", Fixtures.transformationJar(Fixtures.copyExample(), "example.Transformation", false).getPath());
			reloaded.initializeFrom(plain);
			assertFalse(intermediate.isEnabled());
			assertTrue(intermediate.getSelection());
			reloaded.initializeFrom(configuration);
			assertTrue(intermediate.isEnabled());
			assertFalse(intermediate.getSelection());

			// no model
			ILaunchConfigurationWorkingCopy empty = newConfiguration("lx-empty");
			// The transformation is set but no model list, so validation must stop at the model
			// check.
			empty.setAttribute("CNF_TRANSFORMATION", jar.getPath());
			reloaded.initializeFrom(empty);
			assertFalse(reloaded.isValid(empty));
			// The message is the English text from the runner's messages bundle.
			assertEquals("At least one model must be selected.", reloaded.getErrorMessage());

			// a transformation that does not exist
			reloadedTexts.get(0).setText(new File(dir, "missing.jar").getPath());
			// The configuration still holds the valid jar, so this result shows that validation
			// reads the path from the text field, not from the configuration.
			assertFalse(reloaded.isValid(configuration));
			assertEquals("Transformation file does not exist.", reloaded.getErrorMessage());
		} finally {
			// Disposing in finally frees the widgets of both tabs even when an assertion fails.
			shell.dispose();
		}
	}

	/**
	 * Builds a test element like one in plugin.xml: the property is namespace plus name, args is
	 * the runtime, and forcePluginActivation lets the tester's plug-in start. The context's
	 * default variable is a plain Object; only EvaluationResult.TRUE counts, so FALSE and
	 * NOT_LOADED both read as not installed.
	 */
	private static boolean runtimeInstalled(String runtime) throws Exception {
		String xml = "<test property=\"lv.lu.mii.lx.ui.isRuntimeInstalled\" args=\"" + runtime
				+ "\" forcePluginActivation=\"true\"/>";
		Expression expression = ExpressionConverter.getDefault().perform(DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.setAllowPluginActivation(true);
		return expression.evaluate(context) == EvaluationResult.TRUE;
	}

	@Test
	public void propertyTesterKnowsInstalledRuntimes() throws Exception {
		// The test platform has the EMF runtime but not the JGralab one.
		assertTrue(runtimeInstalled("EMF"));
		assertFalse(runtimeInstalled("JGralab"));
	}
}
