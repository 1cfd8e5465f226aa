package lv.lu.mii.lx.runner;

import lv.lu.mii.lx.ui.ImageRegistryExt;

import org.eclipse.swt.graphics.Image;

/**
 * Holds the constants used by the runner plug-in.
 */
public final class LxRunnerPluginConstants {
	
	/**
	 * All members are static, so there is no need for instances.
	 */
	private LxRunnerPluginConstants() {
		// prevent instantiating
	}

	/**
	 * Used as a plug-in ID.
	 */
	public static final String PLUGIN_ID = "lv.lu.mii.lx.runner";
	
	/**
	 * An enumeration type of the possible transformation implementations.
	 */
	public static enum TransformationImplementation
	{
		/**Transformation uses EMF.*/
		EMF,
		/**Transformation uses JGraLab.*/
		JGRALAB
	}
	
	/*-------------------------------------------------------------------
	 *------- Images used for UI -----------
	 */
	public static final Image ICON_LX = ImageRegistryExt.INSTANCE.registerImage("icons/lx.gif", LxRunnerPluginConstants.PLUGIN_ID);
	
	/*-------------------------------------------------------------------
	 *------- Constants for creating configuration -----------
	 */
	
	// the transformation
	public static final String CNF_TRANSFORMATION = "CNF_TRANSFORMATION";
	//the EMF meta-models used for the transformation
	public static final String CNF_EMF_SOURCE_METAMODELS = "CNF_EMF_SOURCE_METAMODELS";
	/**
	 * Read only for EMF launches; each stored entry is passed through LxRunnerPluginUtil.getValue
	 * and sent to the runner with the IMM: prefix.
	 */
	public static final String CNF_EMF_INTERMEDIATE_METAMODELS = "CNF_EMF_INTERMEDIATE_METAMODELS";
	/**
	 * Read only for EMF launches; each stored entry becomes a TMM: argument, and Runner keeps the
	 * given order.
	 */
	public static final String CNF_EMF_TARGET_METAMODELS = "CNF_EMF_TARGET_METAMODELS";
	//the JGraLab meta-models used for the transformation
	public static final String CNF_JGRALAB_METAMODELS = "CNF_JGRALAB_METAMODELS";
	//what implementation to use for the transformation
	public static final String CNF_TRANSFORMATION_IMPLEMENTATION = "CNF_TRANSFORMATION_IMPLEMENTATION";
	
	// used for the transformations with EMF
	public static final String CNF_EMF_MODELS = "CNF_EMF_MODELS";
	
	// used for the transformations with JGraLab
	public static final String CNF_JGRALAB_MODEL = "CNF_JGRALAB_MODEL";
	
	/*-------------------------------------------------------------------
	 *------- Parameter prefixes for communicating between launch dialog and runner.Runner -----------
	 */
	// the transformation type, should correspond to the name of one of TransformationImplementation values  
	public static final String PRE_TYPE = "TT:";
	// the transformation, value is the script file name
	public static final String PRE_TRANSFORMATION = "T:";
	// input model, value is the model file name
	public static final String PRE_MODEL = "M:";
	//linked source meta-model file name
	public static final String PRE_SOURCE_METAMODEL = "SMM:";
	/**
	 * Runner matches prefixes with startsWith in a fixed order, so a new prefix must not begin
	 * with an earlier one; "TT:" is tested before "T:" for that reason.
	 */
	public static final String PRE_INTERMEDIATE_METAMODEL = "IMM:";
	/**
	 * Values collected under this prefix reach the EMF runner as the third list in its argument
	 * array.
	 */
	public static final String PRE_TARGET_METAMODEL = "TMM:";
	//classpath entry
	public static final String PRE_CLASSPATH = "CP:";
	
	/*-------------------------------------------------------------------
	 *------- Other constants -----------
	 */
	public static final TransformationImplementation DEFAULT_TRANSFORMATION_IMPLEMENTATION = TransformationImplementation.EMF;
}
