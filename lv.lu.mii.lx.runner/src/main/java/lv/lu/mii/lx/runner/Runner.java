/*
 * Entry point of the separate JVM that the launch delegate starts. It sorts its arguments by their
 * prefixes into a type, a transformation, and lists of models, meta-models and classpath entries.
 * It then loads the EMF or JGraLab transformation runner by class name through its own class
 * loader, builds it reflectively, and calls run with arguments shaped for that implementation. Any
 * failure is caught and reported on standard output instead of being thrown.
 */
package lv.lu.mii.lx.runner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import lv.lu.mii.lx.runner.LxRunnerPluginConstants.TransformationImplementation;

/**
 * Launches a transformation in a separate JRE with correct CLASSPATH.
 */
public final class Runner {

	private Runner() {
		// prevent instantiating
	}
	
	/**
	 * Executes a transformation
	 * @param args parameters which describe the transformation to be executed,
	 * for information about parameters see {@link LxRunnerPluginConstants}.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception
	{
		// Everything ends in the Throwable catch below, including a bad type name or a missing
		// JGraLab model, so main prints a message rather than throwing.
		try {
			//read the input parameters
			TransformationImplementation transformationType = null;
			String transformation = null;
			List<String> models = new ArrayList<String>();
			List<String> sourceMetaModels = new ArrayList<String>();
			List<String> intermediateMetaModels = new ArrayList<String>();
			List<String> targetMetaModels = new ArrayList<String>();
			List<String> cpEntries = new ArrayList<String>();
			// Arguments without a known prefix are skipped, so the user's own program arguments,
			// which the delegate places first, are read by nothing here. A repeated TT: or T:
			// keeps the last value; repeated list prefixes add entries in order.
			for(String arg : args)
			{
				if (arg.startsWith(LxRunnerPluginConstants.PRE_TYPE)) {
					// valueOf needs the exact constant name: "TT:EMF" gives EMF, while any other
					// text throws IllegalArgumentException.
					transformationType = TransformationImplementation.
						valueOf(arg.substring(LxRunnerPluginConstants.PRE_TYPE.length()));
				} else if (arg.startsWith(LxRunnerPluginConstants.PRE_TRANSFORMATION)) {
					transformation = arg.substring(LxRunnerPluginConstants.PRE_TRANSFORMATION.length());
				} else if (arg.startsWith(LxRunnerPluginConstants.PRE_MODEL)) {
					models.add(arg.substring(LxRunnerPluginConstants.PRE_MODEL.length()));					
				} else if (arg.startsWith(LxRunnerPluginConstants.PRE_SOURCE_METAMODEL)) {
					sourceMetaModels.add(arg.substring(LxRunnerPluginConstants.PRE_SOURCE_METAMODEL.length()));					
				} else if (arg.startsWith(LxRunnerPluginConstants.PRE_INTERMEDIATE_METAMODEL)) {
					intermediateMetaModels.add(arg.substring(LxRunnerPluginConstants.PRE_INTERMEDIATE_METAMODEL.length()));
				} else if (arg.startsWith(LxRunnerPluginConstants.PRE_TARGET_METAMODEL)) {
					targetMetaModels.add(arg.substring(LxRunnerPluginConstants.PRE_TARGET_METAMODEL.length()));					
				} else if (arg.startsWith(LxRunnerPluginConstants.PRE_CLASSPATH)) {
					cpEntries.add(arg.substring(LxRunnerPluginConstants.PRE_CLASSPATH.length()));
				}
			}			
			
			String[] cpEntriesA = new String[cpEntries.size()];
			cpEntries.toArray(cpEntriesA);
			//launch the transformation
			System.out.println("Running the " + transformationType + " transformation " + transformation + "...");
			ClassLoader loader = Runner.class.getClassLoader();
			// With no TT: argument, transformationType stays null, neither branch runs, and the
			// success message is printed.
			if (TransformationImplementation.EMF == transformationType) {				
				// The class is loaded by name, so it must be on the classpath the delegate built
				// and have a public (String, ClassLoader, boolean, String[]) constructor for
				// getConstructor to find it.
				Class<? extends LxTransformationRunner> runnerClass = (Class<? extends LxTransformationRunner>) loader.loadClass("lv.lu.mii.lx.repository.emfImpl.EMFLxTransformationRunner");
				Constructor<? extends LxTransformationRunner> runnerConstructor = runnerClass.getConstructor(String.class, ClassLoader.class, boolean.class, String[].class);
				LxTransformationRunner runner = runnerConstructor.newInstance(transformation, loader, true, cpEntriesA);
				// The EMF runner gets four lists in this order: source, intermediate and target
				// meta-models, then models. Any of them may be empty.
				runner.run(new Object[] {sourceMetaModels, intermediateMetaModels, targetMetaModels, models});
			} else if (TransformationImplementation.JGRALAB == transformationType) {
				Class<? extends LxTransformationRunner> runnerClass = (Class<? extends LxTransformationRunner>) loader.loadClass("lv.lu.mii.lx.repository.jGralabImpl.JGralabLxTransformationRunner");
				Constructor<? extends LxTransformationRunner> runnerConstructor = runnerClass.getConstructor(String.class, ClassLoader.class, boolean.class, String[].class);
				// run then receives only the first M: value; with none, get(0) throws and the
				// catch reports failure.
				LxTransformationRunner runner = runnerConstructor.newInstance(transformation, loader, true, cpEntriesA);
				//there is always only one model for JGraLab transformations
				runner.run(new Object[] {models.get(0)});
			}
			System.out.println(Messages.LxLaunchConfigurationDelegate_TransformationFinishedSuccessfully);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			System.out.println(Messages.LxLaunchConfigurationDelegate_TransfExecFailed);
		}
	}

}
