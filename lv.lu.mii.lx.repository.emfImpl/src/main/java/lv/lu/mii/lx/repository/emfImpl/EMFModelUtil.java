package lv.lu.mii.lx.repository.emfImpl;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;

/**
 * Utility class that contains EMFModel helper functions.
 */
public final class EMFModelUtil {
	
	private EMFModelUtil() { }
	
	/**
	 * Returns a fully qualified EClass name (containing package name prefixes).
	 * @param clazz the EClass to be used in a full name.
	 * @return an EClass name with a full package name as a prefix.
	 */
	public static String getClassName(EClass clazz) {
		return getFullyQualifiedClassifierName(clazz);
	}

	
	/**
	 * Returns a fully qualified EClassifier name.
	 * @param classifier the EClassifier to be used in a full name.
	 * @return an EClassifier name with a full package name as a prefix.
	 */
	public static String getFullyQualifiedClassifierName(EClassifier classifier) {
		String classifierName = classifier.getName();
		// Walks outward through super-packages, prepending each non-blank name, e.g. class C in
		// package b inside package a gives "a::b::C".
		for (EPackage ePackage = classifier.getEPackage(); ePackage != null; ePackage = ePackage.getESuperPackage()) {
			String packageName = ePackage.getName();
			if (packageName != null) {
				packageName = packageName.trim();
				if (packageName.length() > 0) {
					classifierName = packageName + "::" + classifierName;
				}
			}
		}
		return classifierName;
	}
	
	// Loads the given metamodel files as resources of a model over the Ecore metamodel
	public static EMFModel createEMFMetamodelfromPaths(Collection<String> mmPaths) {
		Iterator<String> it=mmPaths.iterator();
		// The resulting model is an instance of Ecore itself, so its elements are the EClasses and
		// data types of the loaded metamodels.
		EMFMetaModel sourceMM = new EMFMetaModel(EMFMetaModel.ECORE_URI);
		EMFModel sourceM = new EMFModel(sourceMM);
		while (it.hasNext())
		{
			sourceM.addExistingResource(URI.createFileURI(it.next()));
		}
		return sourceM;
	}
}
