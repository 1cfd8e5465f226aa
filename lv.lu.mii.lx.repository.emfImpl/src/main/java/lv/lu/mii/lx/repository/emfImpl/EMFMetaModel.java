package lv.lu.mii.lx.repository.emfImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.CommonPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * This class is used to load EMF metamodels
 * 
 * 
 */
public class EMFMetaModel extends EMFModel {
	/** The URI of the Ecore metamodel, i.e. the metamodel for all EMF models */
	public static final URI ECORE_URI = URI.createURI("http://www.eclipse.org/emf/2002/Ecore");

	/** A map of class names to classes in the metamodel */
	private Map<String, EClass> classesByName = new HashMap<String, EClass>();

	/** A list of all classes in the metamodel */
	private List<EClass> classes = new ArrayList<EClass>();
	
	/**
	 * Constructs an empty metamodel
	 */
	public EMFMetaModel() {
	}

	/**
	 * Creates an {@link EMFMetaModel} from the specified URI.
	 */
	public EMFMetaModel(String uri) {
		this(URI.createURI(uri));
	}

	/**
	 * Creates an {@link EMFMetaModel} from the specified URI.
	 */
	public EMFMetaModel(URI uri) {
		// If we are loading ECore, then the metamodel is this metamodel itself
		if (ECORE_URI.equals(uri)) {
			// Ecore describes itself, so this metamodel becomes its own metamodel, and its classes
			// come from the static Ecore package rather than from a resource.
			setMetaModel(this);

			initializeEcore();
		}
		// Otherwise, the EMFMetaModel is a model of ECore
		else {
			// Every non-Ecore metamodel creates its own Ecore metamodel instance to serve as its
			// metamodel.
			setMetaModel(new EMFMetaModel(ECORE_URI));

			// Load the metamodel
			addExistingResource(uri);
		}
	}

	/**
	 * Initializes Ecore by adding every EClass in Ecore to the lists & maps of
	 * EClasses
	 */
	private void initializeEcore() {
		// Calling eClass() forces EcorePackage to initialize before its classifiers are read.
		EcorePackage.eINSTANCE.eClass();
		for (EClassifier eClassifier : EcorePackage.eINSTANCE.getEClassifiers()) {
			if (eClassifier instanceof EClass) {
				EClass eClass = (EClass) eClassifier;
				classesByName.put(EMFModelUtil.getClassName(eClass), eClass);
				classes.add(eClass);
			}
		}
	}

	/**
	 * Returns the class with a given name or, <code>null</code> if not found
	 * 
	 * @param name A class name
	 * @return The class with the given name or <code>null</code> if not found
	 */
	public EClass getClassByName(String name) {
		return classesByName.get(name);
	}

	/**
	 * Returns all the classes in the metamodel
	 * 
	 * @return All the classes in the metamodel
	 */
	public List<EClass> getAllClasses() {
		return classes;
	}
	
	@Override
	public Resource addExistingResource(URI uri) {
		Resource resource = super.addExistingResource(uri);
		registerPackages(resource);
		
		return resource;
	}

	public void addNewPackage(String uri, EPackage ePackage) {
		addNewPackage(URI.createURI(uri), ePackage);
	}

	public void addNewPackage(URI uri, EPackage ePackage) {
		Resource resource = addNewResource(uri);
		resource.getContents().add(ePackage);
		registerPackages(resource);
	}

	protected void registerPackages(Resource resource) {
		// Only the first root object is examined; it must be an EPackage, and an empty resource
		// throws IndexOutOfBoundsException.
		EObject root = resource.getContents().get(0);
		if (!EcorePackage.eINSTANCE.getEPackage().isSuperTypeOf(root.eClass())) {
			// TODO: do we want to allow multiple packages per Resource?
			throw new UnsupportedOperationException("Expecting EPackage to be the root of the loaded metamodel resource");
		}
		// The cast depends on initializeResourceSet having installed an LxPackageRegistry.
		LxPackageRegistry registry = (LxPackageRegistry)getResourceSet().getPackageRegistry();
		EPackage rootPackage = (EPackage) root;
		// The root package is registered under its resolved location and, through
		// registerSubPackages, under the namespace URI of the package and of every nested
		// subpackage.
		if (resource.getURI().isPlatform()) {
			// properly resolve resource location in OSGi containers
			registry.registerSimplePackage(CommonPlugin.resolve(resource.getURI()).toString(), rootPackage);
		} else {
			// if the location does not require resolution then simply use the
			// file system path as the key
			registry.registerSimplePackage(resource.getURI().toFileString(), rootPackage);
		}
		registerSubPackages(rootPackage, registry);
	}
	
    private void registerSubPackages(EPackage rootPackage, EPackage.Registry registry) {
    	String nsUri = rootPackage.getNsURI();
		registry.put(nsUri, rootPackage);
		for (EPackage subPackage : rootPackage.getESubpackages()) {
			registerSubPackages(subPackage, registry);
		}
	}

	@Override
	protected void initializeAdapter() {
		getResourceSet().eAdapters().add(new MetaModelObjectListMaintainer());
	}

	@Override
	protected synchronized void initializeResourceSet() {
		super.initializeResourceSet();
		
        // Use a package registry that delegates to the global one
        getResourceSet().setPackageRegistry(new LxPackageRegistry(EPackage.Registry.INSTANCE));
	}
	
	/**
	 * A metamodel-aware variant of ModelObjectListMaintainer that also handles classes
	 */
	protected class MetaModelObjectListMaintainer extends ModelObjectListMaintainer {
		protected MetaModelObjectListMaintainer() {
			super();
		}

		@Override
		protected void handleObjectAdded(EObject object) {
			super.handleObjectAdded(object);
			
			// Adding classes for faster access
			if (object instanceof EClass) {
				EClass eClass = (EClass) object;
				// Classes are keyed by EMFModelUtil.getClassName, so the same class may be listed
				// more than once if it is added repeatedly.
				classesByName.put(EMFModelUtil.getClassName(eClass), eClass);
				// TODO: maybe use a set?
				classes.add(eClass);
			}
		}

		@Override
		protected void handleObjectRemoved(EObject object) {
			super.handleObjectRemoved(object);

			// Removing classes for faster access
			if (object instanceof EClass) {
				// Removal uses the plain getName while insertion uses EMFModelUtil.getClassName,
				// so the key is only removed when the two names are identical.
				classesByName.remove(((EClass) object).getName());
				// TODO: deal with class removal, maybe use a set?
				classes.remove(object);
			}
		}
	}

	protected void addClassByNameMapping(String className, EClass clazz) {
		classesByName.put(className, clazz);
	}
}
