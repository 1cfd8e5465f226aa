/*
 * Gives the lx launch dialog two tabs in a fixed order, the lx main tab first and the platform's
 * common tab second, so callers can take the main tab at index 0.
 */
package lv.lu.mii.lx.runner.launcher;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * The tabs of an lx launch configuration.
 */
public class LxLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] { new MainLxTab(), new CommonTab() });
	}
}
