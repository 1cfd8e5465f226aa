/*
 * Answers the "isRuntimeInstalled" property for Eclipse expressions by reporting whether the
 * platform has the repository bundle that the first argument names, "JGralab" or "EMF".
 */
package lv.lu.mii.lx.ui;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class LxPropertyTester extends PropertyTester {
	private static final String PROPERTY_IS_RUNTIME_INSTALLED = "isRuntimeInstalled";

	@Override
	public boolean test(
		Object receiver,
		String property,
		Object[] args,
		Object expectedValue) {
		if (PROPERTY_IS_RUNTIME_INSTALLED.equals(property)) {
			// The expected value is ignored, so the test only reports whether the bundle is
			// present.
			if (args.length > 0) {
				Object arg = args[0];
				if ("JGralab".equals(arg)) {
					Bundle bundle = Platform.getBundle("lv.lu.mii.lx.repository.jGralabImpl");
					if (bundle != null)
						return true;
				} else if ("EMF".equals(arg)) {
					Bundle bundle = Platform.getBundle("lv.lu.mii.lx.repository.emfImpl");
					if (bundle != null)
						return true;
				}
			}
		}

		// An unknown property, a missing or unrecognised argument, or an absent bundle all end up
		// here.
		return false;
	}
}
