/*
 * Fills the public static String fields of this class with localized texts: the static initializer
 * hands NLS the bundle base name and this class, and NLS assigns each field the entry of the
 * properties file whose key equals the field's name. The fields are read directly by the runner's
 * UI and launch code, and the class is never instantiated.
 */
package lv.lu.mii.lx.runner;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the runner plug-in, read from messages.properties beside this class.
 */
public class Messages extends NLS {
	/**
	 * Base name, resolved on the bundle's class path to lv/lu/mii/lx/runner/messages.properties
	 * and its locale variants.
	 */
	private static final String BUNDLE_NAME = "lv.lu.mii.lx.runner.messages"; //$NON-NLS-1$
	/**
	 * The key in the properties file must match the field name exactly, so renaming a field means
	 * renaming its key too.
	 */
	public static String LxLaunchConfigurationDelegate_TransfExecFailed;
	public static String LxLaunchConfigurationDelegate_TransformationFinishedSuccessfully;
	public static String MainLxTab_Add;
	public static String MainLxTab_AtLeastOneMMustBeSelected;
	public static String MainLxTab_ErrorReadingConfiguration;
	public static String MainLxTab_External;
	public static String MainLxTab_File;
	public static String MainLxTab_FileDoesNotExist;
	public static String MainLxTab_FileExtensionWrong;
	public static String MainLxTab_MetamodelSelection;
	public static String MainLxTab_Model;
	public static String MainLxTab_ModelSelection;
	public static String MainLxTab_Name;
	public static String MainLxTab_NameMayNotBeEmpty;
	public static String MainLxTab_ParentFolderMustExist;
	public static String MainLxTab_Registry;
	public static String MainLxTab_Remove;
	public static String MainLxTab_SavedMetamodel;
	public static String MainLxTab_SavedModel;
	public static String MainLxTab_SelectedResourceNotValid;
	public static String MainLxTab_Transformation;
	public static String MainLxTab_TransformationSelection;
	public static String MainLxTab_VariablesCouldNotBeResolved;
	public static String MainLxTab_Workspace;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
