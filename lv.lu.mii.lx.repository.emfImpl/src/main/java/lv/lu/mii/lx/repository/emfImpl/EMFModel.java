package lv.lu.mii.lx.repository.emfImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.lu.mii.lx.runtime.ExpandOnlyList;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLParserPoolImpl;

/**
 * The class that represents an EMF model.
 * 
 */
public class EMFModel {
	
	/**
	 * Base save options shared by every instance; save() copies them into a fresh map so per-model
	 * additions never leak into this static map.
	 */
	private static final Map<String, Object> SAVE_OPTIONS = new HashMap<String, Object>();
	static {
		SAVE_OPTIONS.put(XMLResource.OPTION_SCHEMA_LOCATION, Boolean.TRUE);
	}
	
	private Map<String, Object> additionalSaveOptions = new HashMap<String, Object>();
//	The EMF resource set
	private AdvancedResourceSetImpl resourceSet;		
	
	private EMFMetaModel metaModel;							
	
	/**
	 * Per-type index kept in step with allElements by ModelObjectListMaintainer; both hold only
	 * objects that have been reached by the adapter or added through handleManualObjectAdded.
	 */
	private Map<EClass, ElementEntry> elementsByType = new HashMap<EClass, ElementEntry>();
	private Set<EObject> allElements = new HashSet<EObject>();
	
	private ModelObjectListMaintainer objectListMaintainer;

	/**
	 * Creates an unknown metamodel model.
	 */
	public EMFModel() 
	{
		super();
	}
	
	/**
	 * Creates a model with the given metamodel and content included.
	 * @param metaModel The given metamodel
	 * @param uri model content URI
	 */
	public EMFModel(EMFMetaModel metaModel, String uri)
	{
		this(metaModel);
		addExistingResource(uri);
	}
	
	/**
	 * Creates a model with the given metamodel.
	 * @param metaModel The given metamodel
	 */
	public EMFModel(EMFMetaModel metaModel)
	{
		super();
		this.metaModel = metaModel;
		// Sharing the metamodel's package registry lets this resource set resolve the metamodel's
		// packages when loading content; this constructor creates the resource set eagerly.
		getResourceSet().setPackageRegistry(metaModel.getResourceSet().getPackageRegistry());
	}
	
	/**
	 * Creates a model with the given metamodel and content included.
	 * @param metaModelUri metamodel URI
	 * @param modelUri model content URI
	 */
	public EMFModel(String metaModelUri, String modelUri)
	{
		this(new EMFMetaModel(metaModelUri), modelUri);
	}
	
	/**
	 * Adds an existing model resource to the model.
	 * @param uri model resource URI
	 * @return resource object that was created and added
	 */
	public Resource addExistingResource(String uri)
	{
		return addExistingResource(getUri(uri));
	}
	
	// Strings that parse as URLs are used as URIs, anything else as a file path
	private URI getUri(String uri) {
		URI result = null;
		try {
			// Used only as a test: a string that java.net.URL rejects, such as a plain path with
			// no scheme, falls through to the file URI branch.
			new URL(uri);
			result = URI.createURI(uri);
		}
		catch (Exception e) {
			result = URI.createFileURI(uri);
		}
		return result;
	}

	/**
	 * Adds an existing model resource to the model.
	 * @param uri model resource URI
	 * @return resource object that was created and added
	 */
	public Resource addExistingResource(URI uri)
	{
		// With loadOnDemand true the resource is loaded now; if it is already in the set the
		// existing resource is returned rather than a second copy.
		return getResourceSet().getResource(uri, true);
	}
	
	/**
	 * Adds a fresh resource to the model.
	 * @param uri model resource URI
	 * @return resource object that was created and added
	 */
	public Resource addNewResource(String uri)
	{
		return addNewResource(getUri(uri));
	}
	
	/**
	 * Adds a fresh resource to the model.
	 * @param uri model resource URI
	 * @param useUUIDs if true then use UUID as xmi:id
	 * @return resource object that was created and added
	 */
	public Resource addNewResource(String uri, boolean useUUIDs)
	{
		return addNewResource(getUri(uri), useUUIDs);
	}
	
	/**
	 * Adds a fresh resource to the model.
	 * @param uri model resource URI
	 * @return resource object that was created and added
	 */
	public Resource addNewResource(URI uri)
	{
		return addNewResource(uri, false);
	}
	
	/**
	 * Adds a fresh resource to the model.
	 * @param uri model resource URI
	 * @param useUUIDs if true then use UUID as xmi:id
	 * @return resource object that was created and added
	 */
	public Resource addNewResource(URI uri, boolean useUUIDs)
	{
		return getResourceSet().createResource(uri, useUUIDs);
	}
	
	
	/**
	 * Adds given resources to the model.
	 * If the resource already exists it is taken from the disk, otherwise new resource is created..
	 * @param resources a list of resource URIs to be added.
	 */
	public void addResources(List<String> resources)
	{
		if (resources == null) return;
		
		for (String resource : resources)
		{
			// Only local files are checked, so a URL string that is not a file path is always
			// created as a new resource.
			if (new File(resource).exists())
			{
				addExistingResource(resource);
			}
			else 
			{
				addNewResource(resource);
			}
		}
	}
	
	/**
	 * Adds given fresh resources to the model.
	 * @param resources a list of resource URIs to be added.
	 */
	public void addNewResources(List<String> resources)
	{
		if (resources == null) return;
		
		for (String resource : resources)
		{
			addNewResource(resource);
		}
	}
	
	
	/**
	 * Adds existing resources to the model.
	 * @param resources a list of resource URIs to be added.
	 */
	public void addExistingResources(List<String> resources)
	{
		if (resources == null) return;
		
		for (String resource : resources)
		{	
			addExistingResource(resource);
		}
	}
	
	/**
	 * @param type the EClass type of the required objects
	 * @return a new list of all instances of the requested metaclass, 
	 * or an empty immutable list if there are none.
	 */
	public List<EObject> getElementsByTypeList(EClass type)
	{
		ElementEntry entry = elementsByType.get(type);
		// The returned list is rebuilt on each call without null slots, so changing it does not
		// change the model's index.
		return entry == null ? Collections.<EObject>emptyList() : entry.getList();
	}
	
	/**
	 * @param type the EClass type of the required objects
	 * @return the live set of all instances of the requested metaclass, 
	 * or an empty immutable set if there are none.
	 */
	public Set<EObject> getElementsByTypeSet(EClass type)
	{
		ElementEntry entry = elementsByType.get(type);
		return entry == null ? Collections.<EObject>emptySet() : entry.getSet();
	}
	
	/**
	 * @return the set of all instances from all resources, in unspecified order.
	 */
	public Set<EObject> getAllElements()
	{
		return allElements;
	}
	
	/**
	 * @return the underlying metamodel of this model
	 */
	public EMFMetaModel getMetaModel() {
		return metaModel;
	}

	/**
	 * @return the EMF resource set so other EMF interfaces can read the underlying resource directly.
	 */
	public AdvancedResourceSetImpl getResourceSet() {
		if (resourceSet == null) {
			initializeResourceSet();
		}
		return resourceSet;
	}
	
	/**
	 * Saves the model into URI resources it has been created at.
	 * @throws IOException
	 */
	public void save() throws IOException {
		// Must run before saving, or objects with no container and no resource would be left out
		// of every saved file.
		setResourceContainment();
		
		Map<String, Object> saveOptions = new HashMap<String, Object>(SAVE_OPTIONS);
		saveOptions.putAll(additionalSaveOptions);
		for (Resource res : getResourceSet().getResources()) {
			res.save(saveOptions);
		}
	}
	
	/**
	 * Sets the containment of all the elements in the model that are not contained by any resource into the first resource.
	 * This method does not remove old containments.
	 */
	public void setResourceContainment()
	{
		// Throws if the resource set has no resources, so at least one resource must be added
		// before saving.
		EList<EObject> contents = getResourceSet().getResources().get(0).getContents();
		// a copy, since adding to the resource reaches the index
		for (EObject obj : new ArrayList<EObject>(allElements))
		{
			if (obj.eResource() == null && obj.eContainer() == null)
			{
				contents.add(obj);
			}
		}
	}
	
	public void handleManualObjectAdded(EObject object)
	{
		// Throws NullPointerException if the resource set has not been created yet, since the
		// maintainer is built together with it.
		objectListMaintainer.handleObjectAdded(object);
	}
	
	public void handleManualObjectRemoved(EObject object)
	{
		objectListMaintainer.handleObjectRemoved(object);
	}
	
	public void addSaveOption(String key, Object value)
	{
		additionalSaveOptions.put(key, value);
	}

	public void addLoadOption(String key, Object value) {
		// Has no effect until the resource set exists; the no-argument constructor leaves it
		// uncreated until getResourceSet() is first called.
		if (resourceSet == null) return;
		resourceSet.getLoadOptions().put(key, value);
	}
	
	protected synchronized void initializeResourceSet() {
		resourceSet = new AdvancedResourceSetImpl();
		Map<String, Object> etfm = resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap();
		// Defaults are installed only when no catch-all factory is registered, so an existing "*"
		// mapping keeps its own factories, including the one used for "ecore".
		if (!etfm.containsKey("*")) {		
			etfm.put("*", new XMIResourceFactoryImpl());
			etfm.put("ecore", new EcoreResourceFactoryImpl());
		}
		Map<Object, Object> loadOptions = resourceSet.getLoadOptions();
		loadOptions.put(XMLResource.OPTION_DEFER_IDREF_RESOLUTION, Boolean.TRUE);
		loadOptions.put(XMLResource.OPTION_USE_PARSER_POOL, new XMLParserPoolImpl());
		// The maintainer must be attached last; attaching it walks the set's current contents,
		// which are empty at this point.
		initializeAdapter();
	}
	
	protected void initializeAdapter()
	{
		objectListMaintainer = new ModelObjectListMaintainer();
		getResourceSet().eAdapters().add(objectListMaintainer);
	}
	
	protected void setMetaModel(EMFMetaModel metaModel)
	{
		this.metaModel = metaModel;
	}
	
	public void addContentAdapter(EContentAdapter adapter)
	{
		getResourceSet().eAdapters().add(adapter);
	}
	
	public void removeContentAdapter(EContentAdapter adapter)
	{
		getResourceSet().eAdapters().remove(adapter);
	}
	
	
	protected class ModelObjectListMaintainer extends EContentAdapter
	{
		@Override
		protected void addAdapter(Notifier notifier)
		{
			// The superclass attaches the adapter to the notifier's contents, so each contained
			// object is indexed as it is reached.
			super.addAdapter(notifier);
			if (notifier instanceof EObject)
			{
				handleObjectAdded((EObject)notifier);
			}
		}
		
		protected void handleObjectAdded(EObject object)
		{
			EClass type = object.eClass();
			ElementEntry entry = elementsByType.get(type);
			if (entry == null)
			{
				entry = new ElementEntry();
				elementsByType.put(type, entry);
			}
			// Keeps the same object from being indexed twice when it is reported both manually and
			// by the adapter.
			if (!entry.contains(object))
			{
				entry.add(object);
				allElements.add(object);
			}
			
		}
		
		/**
		 * Uses the object's current eClass(); the object is found only if that matches the type it
		 * was indexed under.
		 */
		protected void handleObjectRemoved(EObject object)
		{
			EClass type = object.eClass();
			ElementEntry entry = elementsByType.get(type);
			if (entry != null)
			{
				entry.remove(object);
				allElements.remove(object);
			}
		}
	}
	
	/**
	 * Holds all instances of one EClass as a set for lookup and an append-only list for insertion
	 * order, with objectIndexes giving each object's position in that list.
	 */
	private class ElementEntry
	{
		private Set<EObject> set = new HashSet<EObject>();
		private Map<EObject, Integer> objectIndexes = new HashMap<EObject, Integer>();
		private List<EObject> list = new ExpandOnlyList<EObject>();
		
		public Set<EObject> getSet()
		{
			return set;
		}
		
		public void remove(EObject object)
		{
			if (!set.remove(object)) return;
			
			// The index is passed as an Integer object and the list is an ExpandOnlyList;
			// getList() skips null slots, so positions of the other objects stay as recorded.
			list.remove(objectIndexes.get(object));
			objectIndexes.remove(object);
		}
		
		public List<EObject> getList()
		{
			List<EObject> nonNullObjects = new ArrayList<EObject>();
			for (EObject eo : list) 
				if (eo != null) nonNullObjects.add(eo);
			
			return nonNullObjects;
		}
		
		public boolean contains(EObject object)
		{
			return set.contains(object);
		}
		
		public void add(EObject object)
		{
			set.add(object);
			list.add(object);
			// Records the position just appended, e.g. the third object added gets index 2.
			objectIndexes.put(object, list.size() - 1);
		}
	}
	
	
	//Offering feature of using xmi:uuid instead of xmi:id
	protected class AdvancedResourceSetImpl extends ResourceSetImpl
	{
		public Resource createResource(URI uri, boolean useUUIDs)
		{
			if (useUUIDs)
			{
				// A new factory is used here instead of the registry, so UUID-based resources
				// never depend on which extension the URI has.
				Resource.Factory resourceFactory = new XMIResourceFactory();      
				Resource result = resourceFactory.createResource(uri);
				getResources().add(result);
				return result;
			}
			else
			{
				return super.createResource(uri); 
			}
		}
		
		protected class XMIResourceFactory extends XMIResourceFactoryImpl
		{
			@Override
			public Resource createResource(URI uri)
			{
				return new XMIUUIDResourceImpl(uri);
			}
			
			protected class XMIUUIDResourceImpl extends XMIResourceImpl
			{
				public XMIUUIDResourceImpl()
				{
					super();
				}

				public XMIUUIDResourceImpl(URI uri)
				{
					super(uri);
				}
				
				/**
				 * Makes saved objects get generated UUIDs as their xmi:id.
				 */
				protected boolean useUUIDs()
				{
					return true;
				}
			}
		}
	}
}
