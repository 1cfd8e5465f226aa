package lv.lu.mii.lx.runner.launcher;

import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.CNF_EMF_INTERMEDIATE_METAMODELS;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.CNF_EMF_MODELS;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.CNF_EMF_SOURCE_METAMODELS;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.CNF_EMF_TARGET_METAMODELS;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.CNF_JGRALAB_METAMODELS;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.CNF_JGRALAB_MODEL;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.CNF_TRANSFORMATION;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.CNF_TRANSFORMATION_IMPLEMENTATION;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.PRE_CLASSPATH;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.PRE_INTERMEDIATE_METAMODEL;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.PRE_MODEL;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.PRE_SOURCE_METAMODEL;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.PRE_TARGET_METAMODEL;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.PRE_TRANSFORMATION;
import static lv.lu.mii.lx.runner.LxRunnerPluginConstants.PRE_TYPE;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.lu.mii.lx.runner.LxRunnerPluginConstants;
import lv.lu.mii.lx.runner.LxRunnerPluginConstants.TransformationImplementation;
import lv.lu.mii.lx.runner.LxRunnerPluginUtil;
import lv.lu.mii.lx.runner.Runner;
import lv.lu.mii.lx.ui.LxPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Launches a given LxScript.
 */
public class LxLaunchConfigurationDelegate implements ILaunchConfigurationDelegate {

	private static final String PROTOCOL = "file:///";
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration,
	 *      java.lang.String, org.eclipse.debug.core.ILaunch,
	 *      org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor)
			throws CoreException
	{
		//get parameters
		String transfName = configuration.getAttribute(
    			CNF_TRANSFORMATION, (String) null);
		
		// The resolved location is used twice: as the last classpath entry and in the T: argument.
		String transformation = LxRunnerPluginUtil.getValue(transfName);
		// A missing attribute makes valueOf throw NullPointerException, and an unknown name throws
		// IllegalArgumentException; neither is caught here.
		TransformationImplementation impl = TransformationImplementation.
		    valueOf(configuration.getAttribute(
					CNF_TRANSFORMATION_IMPLEMENTATION, (String) null));
		// Entries keep this order on the classpath: runtime, runner, the chosen repository with
		// its libraries, OSGi, then the transformation.
		List<String> cpEntries = getJarFileEntries(LxPlugin.getJarIPath("lv.lu.mii.lx.runtime"));
		//include runtime and runner plug-ins, and their libs
		cpEntries.addAll(getJarFileEntries(LxPlugin.getJarIPath(LxRunnerPluginConstants.PLUGIN_ID)));
		if (TransformationImplementation.EMF == impl) {
			//include the EMF repository plug-in
			cpEntries.addAll(getJarFileEntries(LxPlugin.getJarIPath("lv.lu.mii.lx.repository.emfImpl")));
			//include the required EMF plug-ins/libraries		
			cpEntries.addAll(getJarFileEntries(LxPlugin.getJarIPath("org.eclipse.emf.common")));
			cpEntries.addAll(getJarFileEntries(LxPlugin.getJarIPath("org.eclipse.emf.ecore")));
			cpEntries.addAll(getJarFileEntries(LxPlugin.getJarIPath("org.eclipse.emf.ecore.xmi")));
		} else if (TransformationImplementation.JGRALAB == impl) {
			//include the JGraLab repository plug-in
			cpEntries.addAll(getJarFileEntries(LxPlugin.getJarIPath("lv.lu.mii.lx.repository.jGralabImpl")));
		}
		//plus the OSGi plug-in
		cpEntries.addAll(getJarFileEntries(LxPlugin.getJarIPath("org.eclipse.osgi")));
		//the transformation location
		cpEntries.add(transformation);
		
		// get a VM runner
        IVMInstall vmInstall = JavaRuntime.computeVMInstall(configuration);
        IVMRunner runner = vmInstall.getVMRunner(mode);
        
        // assemble the VM runner configuration
        String vmArgs = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, (String)null);
        String progArgs = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, (String)null);
        // Absent attributes become empty strings before ExecutionArguments splits them into
        // arrays.
        vmArgs = vmArgs == null ? "" : vmArgs;
        progArgs = progArgs == null ? "" : progArgs;
        ExecutionArguments args = new ExecutionArguments(vmArgs, progArgs);
        List<String> appParams = new ArrayList<String>();
        // User program arguments come first, and Runner ignores those that lack a known prefix.
        appParams.addAll(Arrays.asList(args.getProgramArgumentsArray()));
		if (TransformationImplementation.EMF == impl) {
	        // A null list means the attribute is absent, so no SMM: argument is added. The
	        // intermediate and target lists below follow the same rule.
	        List<String> sourceMetamodelsFromConfig = configuration.getAttribute(CNF_EMF_SOURCE_METAMODELS, (List<String>) null);
	    	if (sourceMetamodelsFromConfig != null) {
	    		for(String metamodel : sourceMetamodelsFromConfig) {		        			
	        		appParams.add(PRE_SOURCE_METAMODEL + LxRunnerPluginUtil.getValue(metamodel));
	        	}
	    	}
	        List<String> intermediateMetamodelsFromConfig = configuration.getAttribute(CNF_EMF_INTERMEDIATE_METAMODELS, (List<String>) null);
	    	if (intermediateMetamodelsFromConfig != null) {
	    		for(String metamodel : intermediateMetamodelsFromConfig) {		        			
	        		appParams.add(PRE_INTERMEDIATE_METAMODEL + LxRunnerPluginUtil.getValue(metamodel));
	        	}
	    	}	        
	        List<String> targetMetamodelsFromConfig = configuration.getAttribute(CNF_EMF_TARGET_METAMODELS, (List<String>) null);
	    	if (targetMetamodelsFromConfig != null) {
	    		for(String metamodel : targetMetamodelsFromConfig) {		        			
	        		appParams.add(PRE_TARGET_METAMODEL + LxRunnerPluginUtil.getValue(metamodel));
	        	}
	    	}
	        // A configuration without CNF_EMF_MODELS passes no model.
	        List<String> modelsFromConfig = configuration.getAttribute(CNF_EMF_MODELS, new ArrayList<String>());
	    	for(String model : modelsFromConfig) {
	    		appParams.add(PRE_MODEL + LxRunnerPluginUtil.getValue(model));
	    	}
		} else if (TransformationImplementation.JGRALAB == impl) {			
			List<String> metamodelsFromConfig = configuration.getAttribute(
	    			CNF_JGRALAB_METAMODELS, new ArrayList<String>());
			// Each JGraLab meta-model goes into the JVM classpath and, as a file URL, into a CP:
			// argument. Because it also sits in cpEntries, the cpEntries loop further down gives
			// it a second CP: argument.
			for(String metamodel : metamodelsFromConfig) {
				appParams.add(PRE_CLASSPATH + PROTOCOL + LxRunnerPluginUtil.getValue(metamodel).replaceAll(" ", "%20"));
				cpEntries.add(LxRunnerPluginUtil.getValue(metamodel));
			}
			String modelName = configuration.getAttribute(
					CNF_JGRALAB_MODEL, (String) null);
			String model = LxRunnerPluginUtil.getValue(modelName);
			// Only one M: argument is sent, which matches Runner, since it reads just the first
			// model for JGraLab.
			appParams.add(PRE_MODEL + LxRunnerPluginUtil.getValue(model));
		}
		// Enum toString gives the constant name, for example "TT:JGRALAB", which Runner turns back
		// into the constant with valueOf.
		appParams.add(PRE_TYPE + impl.toString());
		appParams.add(PRE_TRANSFORMATION + PROTOCOL + transformation.replaceAll(" ", "%20"));
        for(String cpParam : cpEntries) {
        	appParams.add(PRE_CLASSPATH + PROTOCOL + (cpParam.endsWith(".jar") ? cpParam : cpParam + "/").replaceAll(" ", "%20"));
        }

        String[] appParamsA = new String[appParams.size()];
        appParams.toArray(appParamsA);

        // The JVM classpath uses the plain OS paths with at most one trailing slash or backslash
        // removed: "C:\x\" becomes "C:\x".
        String[] cpEntriesA = new String[cpEntries.size()];
        for (int i = 0; i < cpEntries.size() ; i++) {
        	String entry = cpEntries.get(i);
        	//omit trailing slash\backslash
        	if (entry.endsWith("/")) {
        		entry = entry.substring(0, entry.length()-1);
        	} else if (entry.endsWith("\\")) {
        		entry = entry.substring(0, entry.length()-1);
        	}
        	cpEntriesA[i] = entry;
        }
        		 		        
        // The JVM's main class is Runner; it gets the classpath array built above.
        VMRunnerConfiguration config = new VMRunnerConfiguration(Runner.class.getName(), cpEntriesA);
        config.setVMArguments(args.getVMArgumentsArray());
        config.setProgramArguments(appParamsA);
        // An absent or empty working directory leaves the VM runner's default in place.
        String workDir = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, (String)null);
        if (workDir != null && workDir.length() > 0) {
            config.setWorkingDirectory(workDir);
        }
        // Starts the new JVM under the given launch, passing the progress monitor through.
        runner.run(config, launch, monitor);        
		
	}
	
	/**
	 * Returns the classpath entries for the given path.
	 * For a directory, these are its "bin" subdirectory (or the directory itself if there is none)
	 * plus the .jar files in its "lib" subdirectory; otherwise the path itself.
	 * @param path the plug-in location
	 * @return list of strings.
	 */
	private List<String> getJarFileEntries(IPath path) {
		// Paths are OS strings. For a directory, an existing bin subdirectory is added instead of
		// the directory itself, never both.
		List<String> entries = new ArrayList<String>();
		if (path.toFile().isDirectory()) {			
			if (path.append("bin").toFile().exists()) {
				entries.add(path.append("bin").toOSString());
			} else {
				entries.add(path.toOSString());
			}
			// listFiles returns null when lib is missing or is not a directory, hence the check.
			// Subfolders of lib are not searched.
			File jars[] = path.append("lib").toFile().listFiles();
			if (jars != null) {
				for (File jar : jars) {
					// Only names ending in lower-case ".jar" count, so "X.JAR" is skipped.
					if (jar.toString().endsWith(".jar")) {
						entries.add(jar.getAbsolutePath()); 
					}
				}								
			}
		} else {
			// A jar file, or any path that is not an existing directory, is used as it is.
			entries.add(path.toOSString());
		}		
		return entries;
	}

}
