package lv.lu.mii.lx.repository.emfImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lv.lu.mii.lx.runner.LxTransformationRunner;

/**
 *
 * LxTransformationRunner implementation for EMF models
 *
 */
public class EMFLxTransformationRunner extends LxTransformationRunner {
	
	private ClassLoader runtimeClassLoader;
	
	/**
	 * Creates a new instance of the LxTransformationRunner class for a particular generated transformation
	 */
	public EMFLxTransformationRunner(String transformationJarUrl, ClassLoader runtimeClassLoader, boolean ensureClassloaderConsistency, String... helperClasspathUrls) throws Exception {
		super(transformationJarUrl,runtimeClassLoader,ensureClassloaderConsistency, helperClasspathUrls);
		this.runtimeClassLoader = runtimeClassLoader;
	}
	
	/* (non-Javadoc)
	 * @see lv.lu.mii.lx.runner.LxTransformationRunner#runInternal(java.lang.Object[])
	 */
	public void runInternal(Object... parameters) throws Exception {
		// Exactly four arguments are required, in this order: source metamodels, intermediate
		// metamodels, target metamodels and models, each a List of strings.
		if (parameters.length != 4) {
			throw new IllegalArgumentException("Passed wrong number of parameters (expecting lists of source, intermediate and target metamodels and array of models as strings)");
		}
		// check parameters
		for (int i = 0; i < 4; i++) {
			if (!(parameters[i] instanceof List)) {
				throw new IllegalArgumentException("Passed parameter " + (i + 1) +  " must be of type List");
			}
		}
		
		// The element type is not checked, so a list holding something other than strings fails
		// later, when it is used.
		List<String> sourceMetamodels = (List<String>) parameters[0];
		List<String> intermediateMetamodels = (List<String>) parameters[1];
		List<String> targetMetamodels = (List<String>) parameters[2];
		List<String> models = (List<String>) parameters[3];
		
		// load up intermediate metamodel
		EMFMetaModel imm;
		// With no intermediate metamodels given, the .ecore files packaged inside the
		// transformation JAR are used instead.
		if (intermediateMetamodels.isEmpty()) {
			imm = loadInternalMetamodel();
		} else {
			imm = new EMFMetaModel();
			imm.addResources(intermediateMetamodels);
		}
		
		// create intermediate model and its repository
		EMFModel imodel = new EMFModel(imm);
		EMFLxModelRepository intrep = new EMFLxModelRepository(imodel);
		
		// When there are no source metamodels, the models are loaded directly as the intermediate
		// model; otherwise they are loaded under the source metamodels and copied into a new
		// intermediate resource.
		if (sourceMetamodels.isEmpty()) {
			// there's only one model so no need to copy
			imodel.addResources(models);
		} else {
			// create a new resource for the intermediate model
			imodel.addNewResource("intermediate.xmi");
			
			// copy from source model repository to intermediate one
			EMFMetaModel smm = new EMFMetaModel();
			smm.addResources(sourceMetamodels);
			EMFModel smodel = new EMFModel(smm);
			smodel.addResources(models);
			EMFLxModelRepository srcrep = new EMFLxModelRepository(smodel);
			
			EMFModelCaster.copy(srcrep, intrep);
		}
		
		// run transformation
		run(intrep);
		// The intermediate model is always saved, even when a target copy follows.
		intrep.save();
		
		// copy from intermediate repository to target one
		if (!targetMetamodels.isEmpty()) {
			EMFMetaModel tmm = new EMFMetaModel();
			tmm.addResources(targetMetamodels);
			EMFModel tmodel = new EMFModel(tmm);
			tmodel.addNewResource("target.xmi", true);
			EMFLxModelRepository tgtrep = new EMFLxModelRepository(tmodel);
			
			EMFModelCaster.copy(intrep, tgtrep);
			tgtrep.save();
		}
	}

	/**
	 * Loads up the internal metamodel packaged with the transformation
	 */
    private EMFMetaModel loadInternalMetamodel() throws IOException {
    	EMFMetaModel result = new EMFMetaModel();
    	
    	/*
    	 * Get metamodel files from JAR and dump into local filesystem
    	 */
    	List<String> ecoreFiles = new LinkedList<String>();
    	JarFile transfJar = openTransformationJar();
    	if (transfJar != null) {
    		Enumeration<JarEntry> entries = transfJar.entries();
    		while(entries.hasMoreElements()) {
    			JarEntry je = entries.nextElement();
    			
    			// Takes every .ecore entry whose path contains "metamodels", and writes each one
    			// to the working directory under its bare file name, so entries with the same name
    			// overwrite each other.
    			if (je.getName().endsWith(".ecore") && je.getName().contains("metamodels")) {
    				// extract to a file named after the entry
    				String[] fragments = je.getName().split("/");
    				String filename = fragments[fragments.length - 1];
    				// An entry that fails to extract fails the loading, and both streams are closed
    				File mmfile = new File(filename);
    				try (FileOutputStream os = new FileOutputStream(mmfile);
    		            BufferedOutputStream bos = new BufferedOutputStream(os);
    		            BufferedInputStream bis = new BufferedInputStream(transfJar.getInputStream(je))) {
    		            
    		            int nextByte;
    		            while ((nextByte = bis.read()) != -1) {
    		                bos.write(nextByte);
    		            }
    				}
    				ecoreFiles.add(mmfile.getCanonicalPath());
    			}
    		}
    	} else {
    		return result;
    	}
    	result.addExistingResources(ecoreFiles);
		return result;
	}
    
    /**
     * Gets a reference to the transformation JAR
     */
	private JarFile openTransformationJar() throws IOException {
		// Assumes the "metamodels" resource is served from a JAR; a non-JAR URL gives
		// ClassCastException, a missing resource gives NullPointerException, and a JAR that
		// cannot be opened gives IOException.
		URL jar = runtimeClassLoader.getResource("metamodels");
		JarURLConnection juc = (JarURLConnection) jar.openConnection();
		return juc.getJarFile();
	}
}
