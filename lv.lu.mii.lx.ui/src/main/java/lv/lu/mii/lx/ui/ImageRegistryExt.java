package lv.lu.mii.lx.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Keeps the images of plug-in files in one image registry.
 */
public class ImageRegistryExt {

	public static final ImageRegistryExt INSTANCE = new ImageRegistryExt();

	private ImageRegistry registry;

	private ImageRegistryExt() {
	}

	/**
	 * @return the image of the file at path in the plug-in pluginId
	 */
	public synchronized Image registerImage(String path, String pluginId) {
		// The registry is created on the first call, on the caller's thread. A JFace ImageRegistry
		// needs an SWT display on that thread.
		if (registry == null) {
			registry = new ImageRegistry();
		}
		// The key joins the plug-in id and the path, so equal paths in different plug-ins get
		// separate images.
		String key = pluginId + "/" + path; //$NON-NLS-1$
		if (registry.getDescriptor(key) == null) {
			ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, path);
			registry.put(key, descriptor);
		}
		return registry.get(key);
	}
}
