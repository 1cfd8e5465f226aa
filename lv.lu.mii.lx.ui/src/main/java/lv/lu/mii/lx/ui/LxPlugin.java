package lv.lu.mii.lx.ui;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the Lx UI plug-in.
 */
public class LxPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "lv.lu.mii.lx.ui"; //$NON-NLS-1$

	private static LxPlugin plugin;

	public LxPlugin() {
		// getDefault() returns null until the bundle has constructed this activator, so log()
		// throws NullPointerException before that.
		plugin = this;
	}

	public static LxPlugin getDefault() {
		return plugin;
	}

	/**
	 * @return the file location (jar or folder) of the installed bundle with the given id
	 */
	public static IPath getJarIPath(String bundleId) {
		try {
			// Returns null after logging when the bundle file cannot be found, so callers must
			// check the result.
			File file = FileLocator.getBundleFile(Platform.getBundle(bundleId));
			return new Path(file.getAbsolutePath());
		} catch (IOException e) {
			log(e);
			return null;
		}
	}

	public static void log(String message, Throwable e) {
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
	}

	public static void log(Throwable e) {
		log(e.getMessage(), e);
	}
}
