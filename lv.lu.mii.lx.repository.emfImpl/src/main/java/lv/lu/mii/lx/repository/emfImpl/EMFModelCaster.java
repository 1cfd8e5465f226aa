/*
 * Copies a model's content into another repository whose metamodel has classes with the same fully
 * qualified names. copySubset works in two passes over one shared map. The first pass creates an
 * empty target object for each live source instance of every class that has a match. The second
 * pass fills each target object's changeable features by name and resolves references through the
 * map, so a reference to an object that has no copy is dropped. The instance methods run copy or
 * save in either direction over the two stored repositories.
 */
package lv.lu.mii.lx.repository.emfImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * A class to move data between models of similar meta-models
 */
public class EMFModelCaster {
	
	/**
	 * The two roles swap only per call: transferTargetToSource passes these same fields to copy in
	 * reverse order.
	 */
	private EMFLxModelRepository sourceRep;
	private EMFLxModelRepository targetRep;
	
	public EMFModelCaster(EMFModel source, EMFModel target) {
		sourceRep = new EMFLxModelRepository(source);
		targetRep = new EMFLxModelRepository(target);
	}
	
	public EMFModelCaster(EMFLxModelRepository source, EMFLxModelRepository target) {
		sourceRep = source;
		targetRep = target;
	}

	public void transferSourceToTarget() {
		copy(sourceRep, targetRep);
	}
	
	public void transferTargetToSource() {
		copy(targetRep, sourceRep);
	}
	
	public void saveTarget() throws IOException  {
		targetRep.save();
	}
	
	public void saveSource() throws IOException {
		sourceRep.save();
	}
	
	public EMFLxModelRepository getSourceRepository() {
		return sourceRep;
	}
	
	public EMFLxModelRepository getTargetRepository() {
		return targetRep;
	}
	
	protected static void copy(EMFLxModelRepository source, EMFLxModelRepository target) {
		copySubset(source,target,source.getAllClasses());
	}
	
	public static void copySubset(EMFLxModelRepository source, EMFLxModelRepository target, Collection<EClass> classes) {
		// One map spans all classes, so in the second pass a reference can point to a copy of any
		// copied class, and because every copy exists before features are set, the order of
		// classes does not matter.
		Map<EObject,EObject> mapSourceToTarget = new HashMap<EObject, EObject>();
		for (EClass clazz : classes) {
			// Classes are matched across models by their fully qualified name.
			EClass targetClass = target.getClassByName(EMFModelUtil.getClassName(clazz));
			if (targetClass != null) {
				mapSourceToTarget.putAll(copyClassInstances(clazz,targetClass,source,target));
			}
		}
		// Second pass, which starts only after all target objects exist.
		for (EObject sourceObj : mapSourceToTarget.keySet()) {
			EObject targetObj = mapSourceToTarget.get(sourceObj);
			copyObjectFeatures(sourceObj, targetObj,mapSourceToTarget);
		}
	}

	protected static Map<EObject,EObject> copyClassInstances(EClass clazz, EClass targetClass, EMFLxModelRepository source, EMFLxModelRepository target) {
		Map<EObject,EObject> mapSourceToTarget = new HashMap<EObject, EObject>();
		for (EObject sourceObj: source.getObjects(clazz)) {
			// the class lists keep deleted objects
			if (!source.existsObject(sourceObj)) continue;
			EObject targetObj = target.createObject(targetClass);				
			mapSourceToTarget.put(sourceObj, targetObj);
		}
		return mapSourceToTarget;
	}
	
	protected static void copyObjectFeatures(EObject sourceObject, EObject targetObject, Map<EObject,EObject> mapSourceToTarget) {
		EClass targetClass = targetObject.eClass();
		EClass sourceClass = sourceObject.eClass();

		// The loop runs over the target class's features and finds source features by name only. A
		// target feature with no same-named source feature keeps its default, and types are not
		// compared.
		for (EStructuralFeature targetFeature : targetClass.getEAllStructuralFeatures()) {
			if (!targetFeature.isChangeable()) continue;
			EStructuralFeature sourceFeature = sourceClass.getEStructuralFeature(targetFeature.getName());
			if (sourceFeature == null) continue;
			// An unsettable feature that is unset in the source is skipped so it stays unset in
			// the target. Other features are copied even when they hold only their default value.
			if (!sourceObject.eIsSet(sourceFeature) && sourceFeature.isUnsettable()) continue;
			if (targetFeature instanceof EAttribute) {
				// A single-valued source attribute copied into a many-valued target attribute is
				// appended as one element to the existing list.
				if (targetFeature.isMany() && !sourceFeature.isMany()) {
						((List<Object>) targetObject.eGet(targetFeature)).add(sourceObject.eGet(sourceFeature));
				} else {
					if (targetFeature.getEType() instanceof EEnum) {
						EEnum e = (EEnum) targetFeature.getEType();						
						// Enum literals are looked up by their string form, the literal text, so source
						// and target enums must share literals; a null source value throws here.
						targetObject.eSet(targetFeature, e.getEEnumLiteralByLiteral(sourceObject.eGet(sourceFeature).toString()));						
					}
					else
						targetObject.eSet(targetFeature, sourceObject.eGet(sourceFeature));
				}
			}
			else {
				// Each element is replaced by its copy from the map. Elements without a copy, such
				// as objects of classes that had no target match, are left out, and the list keeps
				// whatever it already held.
				if (((EReference) targetFeature).isMany()) {
					List<Object> targetsOfSourceReference = ((List<Object>) sourceObject.eGet(sourceFeature));
					if (targetsOfSourceReference != null) {
						for (Object obj: targetsOfSourceReference) {
							EObject targetOfSourceReference = (EObject) obj;
							EObject targetOfTargetReference = mapSourceToTarget.get(targetOfSourceReference);
							List<Object> targetsOfTargetReference = ((List<Object>) targetObject.eGet(targetFeature));
							if (targetOfTargetReference != null)  {
								targetsOfTargetReference.add(targetOfTargetReference);
							}
						}
					} 
				}
				else {
					// A null reference or one whose target was not copied leaves the target
					// feature unchanged.
					EObject targetOfSourceReference = (EObject) sourceObject.eGet(sourceFeature);
					if (targetOfSourceReference != null) {
						EObject targetOfTargetReference = mapSourceToTarget.get(targetOfSourceReference);
						if (targetOfTargetReference != null)  {
							targetObject.eSet(targetFeature, targetOfTargetReference);
						}
					}
				}
			}
		}
	}
	
	/**
	 * This changes the source model's attribute types before the copy, and the changes stay in the
	 * source afterwards.
	 */
	public void addEcorePrimitives() {
		inlineEcorePrim();
		copy(sourceRep, targetRep);
	}
	
	/**
	 * Points each source attribute to the source data type with the same name as its current type, if there is one.
	 */
	protected void inlineEcorePrim() {
		EClass attrcl = EcorePackage.eINSTANCE.getEAttribute();
		EClass datacl = EcorePackage.eINSTANCE.getEDataType();
		
		for (EObject oAttr : sourceRep.getObjects(attrcl)) {
			EAttribute attr = (EAttribute) oAttr;
			EDataType type = attr.getEAttributeType();
			for (EObject oDt : sourceRep.getObjects(datacl)) {
				EDataType dt = (EDataType) oDt;
				// The first data type with the same name wins. If none matches, the attribute
				// keeps its type, and a type that is already in the source can match itself.
				if (dt.getName().equals(type.getName())) {
					attr.setEType(dt);
					break;
				}
			}
		}
	}

}
