/*
 * Adapts the generic model repository interface to EMF: classes, associations and objects map onto
 * EClass, EReference and EObject, and every operation works through EMF reflective calls such as
 * eGet, eSet and eUnset. Type-indexed lookups come from the EMFModel given at construction and
 * from its metamodel. A static map, shared by every instance, records which repository created
 * each object; createObject fills it, while deleteObject and closeRepository remove entries. Link
 * operations choose list handling or single-value handling by the reference's isMany, and
 * attribute access turns enum literals into qualified names and back.
 */
package lv.lu.mii.lx.repository.emfImpl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.lu.mii.lx.repository.BaseLxModelRepository;
import lv.lu.mii.lx.repository.ILxModelRepository;
import lv.lu.mii.lx.runtime.ExpandOnlyList;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 *
 * LxModelRepository implementation for EMF models
 *
 */
public class EMFLxModelRepository extends
		BaseLxModelRepository<EObject, EClass, EReference> implements
		ILxModelRepository<EObject, EClass, EReference> {

	private static final String EMPTY_STRING = "";

	/**
	 * Only createObject adds entries, so getRepository returns null for objects loaded from
	 * resources rather than created through a repository.
	 */
	private static Map<EObject, EMFLxModelRepository> objectsToRepositories = new HashMap<EObject, EMFLxModelRepository>();
	private EMFModel model;
	private EMFMetaModel metaModel;

	public EMFLxModelRepository(EMFModel model) {
		this.model = model;
		// The metamodel is captured once; assocExists, getClassByName and getAllClasses all read
		// it.
		this.metaModel = model.getMetaModel();
	}

	@Override
	public void closeRepository() {
		super.closeRepository();
		
		// Keys are collected first and removed afterwards, because removing from the HashMap while
		// iterating its entry set would throw ConcurrentModificationException.
		Set<EObject> objects = new HashSet<EObject>();
		for (Map.Entry<EObject, EMFLxModelRepository> entry : objectsToRepositories.entrySet()) {
			if (entry.getValue() == this) {
				objects.add(entry.getKey());
			}
		}
		for (EObject o : objects) {
			objectsToRepositories.remove(o);
		}
	}

	public EPackage.Registry getRegistry() {
		return getModel().getResourceSet().getPackageRegistry();
	}

	public EMFModel getModel() {
		return model;
	}

	@Override
	public boolean assocExists(EReference association) {
		// An association counts as existing only if it is one of this metamodel's EReference
		// instances; a reference from another metamodel gives false.
		Set<EObject> references = metaModel.getElementsByTypeSet(EcorePackage.Literals.EREFERENCE);

		if (references != null && references.contains(association)) {
			return true;
		}

		return false;
	}

	@Override
	public void createLink(EReference association, EObject fromObject,
			EObject toObject) {
		// A many-valued reference gets the partner appended to its live list; a single-valued one
		// has any previous partner replaced.
		if (association.isMany()) {
			@SuppressWarnings("unchecked")
			List<EObject> associatedList = (List<EObject>) fromObject
					.eGet(association);
			associatedList.add(toObject);
		} else {
			fromObject.eSet(association, toObject);
		}

	}

	@Override
	public void createLinkAfter(EReference association, EObject fromObject,
			EObject newPartner, EObject afterPartner) {

		if (association.isMany()) {
			@SuppressWarnings("unchecked")
			List<EObject> associatedList = (List<EObject>) fromObject
					.eGet(association);
			// indexOf gives -1 when afterPartner is absent, so the new partner goes to the front;
			// for [a, b, c], after b gives position 2 (before c) and after c gives 3.
			int position = associatedList.indexOf(afterPartner) + 1;
			// A position equal to the size means afterPartner was the last element, so the partner
			// is appended.
			if (position == associatedList.size()) {
				associatedList.add(newPartner);
			} else {
				associatedList.add(position, newPartner);
			}
		} else {
			// A single-valued reference has one slot, so afterPartner plays no part here.
			fromObject.eSet(association, newPartner);
		}

	}

	@Override
	public EObject createObject(EClass clazz) {
		EObject object = EcoreUtil.create(clazz);
		// The model is told about the object before it is in any resource, so its type index
		// includes the object at once.
		this.model.handleManualObjectAdded(object);
		objectsToRepositories.put(object, this);
		return object;
	}
	
	public static EMFLxModelRepository getRepository(EObject object) {
		return objectsToRepositories.get(object);
	}

	@Override
	public void deleteLink(EReference association, EObject fromObject,
			EObject toObject) {
		// Deleting a link that is absent, or whose ends are null, does nothing.
		if (!existsLink(association, fromObject, toObject)) {
			return;
		}
		if (association.isMany()) {
			@SuppressWarnings("unchecked")
			List<EObject> associatedList = (List<EObject>) fromObject
					.eGet(association);
			associatedList.remove(toObject);
		} else {
			// eUnset returns the feature to its unset state rather than storing null.
			fromObject.eUnset(association);
		}

		// an object detached from its container is moved to the root of the resource
		if (association.isContainment() && fromObject.eResource() != null) {
			// Removing a containment link leaves the child without a container, so it is put at
			// the root of the source object's resource to keep it in the model; a container not
			// yet in a resource leaves the child free until save() places it.
			fromObject.eResource().getContents().add(toObject);
		}
		// For a container reference the source is the child, so the source is rooted in the
		// resource of its former container.
		if (association.isContainer() && toObject.eResource() != null) {
			toObject.eResource().getContents().add(fromObject);
		}
	}

	@Override
	public void deleteObject(EObject object) {

		/*
		 * Gathers the whole object tree rooted in this object, removes all changeable references to objects of
		 * that tree coming from outside of it and then removes the objects themselves.
		 */


		// gather up object tree
		Set<EObject> eObjects = new HashSet<EObject>();
		eObjects.add(object);
		// The root is dropped from the repository map and the model index the same way as each
		// descendant below.
		objectsToRepositories.remove(object);
		this.model.handleManualObjectRemoved(object);
		// eAllContents yields every descendant but not the root itself, which was added above.
		TreeIterator<EObject> iterator = object.eAllContents();
		while (iterator.hasNext()) {
			InternalEObject childEObject = (InternalEObject) iterator.next();
			objectsToRepositories.remove(childEObject);
			this.model.handleManualObjectRemoved(childEObject);
			eObjects.add(childEObject);
		}

		// delete object references, also those held by new objects that are not in a resource yet
		Map<EObject, Collection<EStructuralFeature.Setting>> usages = EcoreUtil.UsageCrossReferencer.findAll(eObjects,
				this.model.getAllElements());
		for (Map.Entry<EObject, Collection<EStructuralFeature.Setting>> entry : usages.entrySet()) {
			EObject deletedEObject = entry.getKey();
			Collection<EStructuralFeature.Setting> settings = entry.getValue();

			for (EStructuralFeature.Setting setting : settings) {

				// Settings held by objects inside the deleted tree are skipped because they
				// disappear with it; non-changeable features cannot be modified and are left as
				// they are.
				if (!eObjects.contains(setting.getEObject()) && setting.getEStructuralFeature().isChangeable()) {
					EcoreUtil.remove(setting , deletedEObject);
				}
			}
		}

		// all out references have been removed. Now time to remove the actual objects along with any dangling
		// references between the objects contained in the object tree
		for (EObject child : eObjects) {
			// Each object in the tree is detached from its container or resource.
			EcoreUtil.remove(child);
		}

		EcoreUtil.remove(object);
	}

	@Override
	public boolean existsLink(EReference association, EObject fromObject,
			EObject toObject) {
		// A missing end on either side means no link.
		if (fromObject == null || toObject == null) {
			return false;
		}

		if (association.isMany()) {
			return ((List<?>) fromObject.eGet(association)).contains(toObject);
		} else {
			// Calling equals on toObject gives false when the reference is unset, with no
			// NullPointerException.
			return toObject.equals(fromObject.eGet(association));
		}
	}

	@Override
	public boolean existsObject(EObject object) {
		if (object == null) {
			return false;
		}

		// Membership is checked in the model's index for the object's exact EClass; a null set
		// means no objects of that type are indexed.
		Set<EObject> typeObjects = model.getElementsByTypeSet(object.eClass());

		if (typeObjects != null && typeObjects.contains(object)) {
			return true;
		}

		return false;
	}

	public List<EClass> getAllClasses() {
		return metaModel.getAllClasses();
	}

	@Override
	public List<EClass> getAllSubClasses(EClass clazz) {
		List<EClass> result = new ArrayList<EClass>();
		for (EClass eSubClass : getAllClasses()) {
			// isSuperTypeOf is also true for the class itself, so clazz is part of the result.
			if (clazz.isSuperTypeOf(eSubClass)) {
				result.add(eSubClass);
			}
		}

		return result;
	}

	@Override
	public EReference getAssociationByName(EClass clazz, String associationName) {
		// An unknown name returns null; a name that belongs to an attribute raises
		// ClassCastException.
		return (EReference) clazz.getEStructuralFeature(associationName);
	}

	@Override
	public String getAssocName(EReference association) {
		return association == null ? EMPTY_STRING : association.getName();
	}

	@Override
	public Object getAttributeValue(EObject object, String attributeName)
			throws NoSuchFieldException {
		EStructuralFeature feature = object.eClass()
				.getEStructuralFeature(attributeName);
		if (feature == null) {
			throw new NoSuchFieldException("Attribute '" + attributeName
					+ "' not found in class '" + object.eClass().getName()
					+ "'");
		}
		Object attrValue = object.eGet(feature);

		// If the attribute happens to be an enumeration type replace the
		// enumeration literal object (dynamic or generated) with complete literal name
		if (attrValue instanceof Enumerator && feature.getEType() instanceof EEnum) {
			Enumerator enumLiteral = (Enumerator) attrValue;
			EEnum enums = (EEnum) feature.getEType();

			String enumsName = EMFModelUtil.getFullyQualifiedClassifierName(enums);

			// For a qualified enum name X and literal RED the result is "X::RED"; an empty
			// qualified name gives just "RED".
			attrValue = enumsName + (enumsName.isEmpty() ? EMPTY_STRING : "::") + enumLiteral.getName();
		}

		return attrValue;
	}

	@Override
	public EClass getClassByName(String name) {
		return metaModel.getClassByName(name);
	}

	@Override
	public String getClassName(EClass clazz) {
		return clazz == null ? EMPTY_STRING : EMFModelUtil.getClassName(clazz);
	}

	@Override
	public EReference getInverseAssociation(EReference association) {
		return association.getEOpposite();
	}

	@Override
	public EObject getObject(EClass clazz, int index) {
		// An index outside the indexed list raises IndexOutOfBoundsException.
		return model.getElementsByTypeList(clazz).get(index);
	}

	@Override
	public int getObjectCount(EClass clazz) {
		return model.getElementsByTypeList(clazz).size();
	}

	@Override
	public List<EObject> getObjects(EClass clazz) {
		return model.getElementsByTypeList(clazz);
	}

	@Override
	public EClass getObjectType(EObject object) {
		return object.eClass();
	}

	@Override
	public ExpandOnlyList<EObject> getPartners(EReference association,
			EObject startObject) {
		// A fresh list is always returned, so an unset single-valued reference yields an empty
		// list.
		ExpandOnlyList<EObject> res = new ExpandOnlyList<EObject>();
		if (association.isMany()) {
			List<?> associatedList = (List<?>) startObject.eGet(association);
			for (Object associatedObject : associatedList) {
				res.add((EObject) associatedObject);
			}
			return res;
		} else {
			EObject associatedObject = (EObject) startObject.eGet(association);
			if (associatedObject != null) {
				res.add(associatedObject);
			}
			return res;
		}
	}

	@Override
	public boolean isSuperClassOf(EClass superClass, EClass subClass) {
		return superClass.isSuperTypeOf(subClass);
	}

	@Override
	public void setAttributeValue(EObject object, String attributeName,
			Object attributeValue) throws NoSuchFieldException {
		EStructuralFeature feature = object.eClass().getEStructuralFeature(
				attributeName);
		if (feature == null) {
			throw new NoSuchFieldException("Attribute '" + attributeName
					+ "' not found in class '" + object.eClass().getName()
					+ "'");
		}

		// Get the data type of the attribute
		EClassifier type = feature.getEType();

		// enumeration values are resolved from the literal after the last delimiter
		if (type instanceof EEnum) {
			// Enum values must arrive as strings; any other type raises ClassCastException.
			String literal = (String) attributeValue;
			// For "X::RED" the last ':' sits at 2, so the literal becomes "RED"; for "RED" there
			// is no ':' and the value is used as given.
			int lastDelimPos = literal.lastIndexOf(":");
			if (lastDelimPos > -1) {
				// the appended space keeps the substring in range when the delimiter is last
				literal = (literal + " ").substring(lastDelimPos + 1).trim();
			}

			Class<?> instanceClass = type.getInstanceClass();
			// Enums with a generated Java enum class are resolved through its static getByName via
			// reflection, and any reflection failure is wrapped in a RuntimeException; dynamic
			// enums use the EEnumLiteral instead.
			if (instanceClass != null && instanceClass.isEnum()) {
				try {
					Method getByNameMethod = instanceClass.getMethod("getByName", String.class);
					object.eSet(feature, getByNameMethod.invoke(null, literal));
				} catch (Exception e) {
					throw new RuntimeException("Problems invoking getByName method on enumeration", e);
				}
		
			} else {
				// like getByName, the literal is looked up by its name, which getAttributeValue
				// returns
				object.eSet(feature, ((EEnum) feature.getEType()).getEEnumLiteral(literal));
			}
		} 
		// Long values are narrowed to int for integer attributes
		else if ("EInt".equals(type.getName()) || "EInteger".equals(type.getName())) {
			if (attributeValue instanceof Long) {
				// The cast keeps only the low 32 bits, so 4294967297L is stored as 1.
				object.eSet(feature, (int) ((Long) attributeValue).longValue());
			} else {
				object.eSet(feature, attributeValue);
			}
		} else {
			object.eSet(feature, attributeValue);
		}
	}

	public void save() throws IOException {
		// Saving is delegated entirely to the model.
		this.model.save();
	}
}
