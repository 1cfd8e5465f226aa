package lv.lu.mii.lx.runner;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Resolves the ${...} variables that launch configurations store.
 */
public final class LxRunnerPluginUtil {

	/**
	 * Only static helpers; no instances.
	 */
	private LxRunnerPluginUtil() {
		// prevent instantiating
	}

	private static IStringVariableManager getManager() {
		return VariablesPlugin.getDefault().getStringVariableManager();
	}

	/**
	 * @return the expression with its variables substituted; null stays null.
	 */
	public static String getValue(String expression) throws CoreException {
		if (expression == null) {
			return null;
		}
		// Throws CoreException if the expression refers to a variable that cannot be resolved.
		return getManager().performStringSubstitution(expression);
	}

	/**
	 * @return a variable expression such as ${workspace_loc:/project/file}.
	 */
	public static String newVariableExpression(String varName, String argument) {
		return getManager().generateVariableExpression(varName, argument);
	}
}
