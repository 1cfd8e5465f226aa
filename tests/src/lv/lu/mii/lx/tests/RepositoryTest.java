/*
 * Checks the EMF repository on copies of the example model. load gives each test a fresh folder, a
 * repository over it and handles to the company and to Ann, Bob and Eve taken by class and index.
 * Most tests call repository methods directly, one drives L0_Var_2 variables as a transformation
 * would, and several save and read the file back through Fixtures or copy models and metamodels
 * with EMFModelCaster.
 */
package lv.lu.mii.lx.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lv.lu.mii.lx.repository.emfImpl.EMFLxModelRepository;
import lv.lu.mii.lx.repository.emfImpl.EMFMetaModel;
import lv.lu.mii.lx.repository.emfImpl.EMFModel;
import lv.lu.mii.lx.repository.emfImpl.EMFModelCaster;
import lv.lu.mii.lx.repository.emfImpl.EMFModelUtil;
import lv.lu.mii.lx.runtime.L0_Var_2;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.xml.namespace.SpaceType;
import org.eclipse.emf.ecore.xml.namespace.XMLNamespaceDocumentRoot;
import org.eclipse.emf.ecore.xml.namespace.XMLNamespaceFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The EMF repository, as a library and under the runtime: index, links and copies. */
public class RepositoryTest {

	private File dir;
	private EMFLxModelRepository repo;
	private EObject company;
	private EObject ann;
	private EObject bob;
	private EObject eve;

	/**
	 * Runs before every test, so a save in one test never shows up in another.
	 */
	@BeforeEach
	public void load() throws Exception {
		dir = Fixtures.copyExample();
		repo = Fixtures.repository(dir);
		// Objects are picked by class and position: Person 0 and 1 are Ann and Bob, Manager 0 is
		// Eve.
		company = repo.getObject(cls("org::Company"), 0);
		ann = repo.getObject(cls("org::Person"), 0);
		bob = repo.getObject(cls("org::Person"), 1);
		eve = repo.getObject(cls("org::Manager"), 0);
	}

	private EClass cls(String name) {
		return repo.getClassByName(name);
	}

	private EReference ref(String className, String name) {
		return repo.getAssociationByName(cls(className), name);
	}

	/**
	 * Objects for which existsObject is false are skipped; Note classes are read by their text
	 * attribute, all others by name.
	 */
	private static List<Object> names(EMFLxModelRepository repository, String className) throws Exception {
		List<Object> names = new ArrayList<Object>();
		for (EObject o : repository.getObjects(repository.getClassByName(className))) {
			if (repository.existsObject(o)) {
				names.add(repository.getAttributeValue(o, className.endsWith("Note") ? "text" : "name"));
			}
		}
		return names;
	}

	@Test
	public void changesAreSavedAndReadBack() throws Exception {
		// Dan is created, given a name and an age of 20, and linked as an employee of the company,
		// while Bob is deleted; a second repository then reads the saved file.
		EObject dan = repo.createObject(cls("org::Person"));
		repo.setAttributeValue(dan, "name", "Dan");
		repo.setAttributeValue(dan, "age", 20L);
		repo.createLink(ref("org::Company", "employees"), company, dan);
		repo.deleteObject(bob);
		repo.save();

		EMFLxModelRepository saved = Fixtures.repository(dir);
		// Eve is not listed under Person, so getObjects returns direct instances only, while the
		// iteration in another test also visits the Manager.
		assertEquals(List.of("Ann", "Dan"), names(saved, "org::Person"));
		assertEquals(List.of("Eve"), names(saved, "org::Manager"));
		// Bob's removal moves Dan to index 1 of Person.
		assertEquals(20, saved.getAttributeValue(saved.getObject(saved.getClassByName("org::Person"), 1), "age"));
	}

	@Test
	public void superClassIsAskedInDeclaredOrder() {
		// The first argument is the candidate superclass: Person is a superclass of Manager, not
		// the reverse.
		assertTrue(repo.isSuperClassOf(cls("org::Person"), cls("org::Manager")));
		assertFalse(repo.isSuperClassOf(cls("org::Manager"), cls("org::Person")));
	}

	@Test
	public void indexKeepsObjectsThatChangeContainer() throws Exception {
		// Linking Ann as an employee of the new company moves her out of her old container; she
		// must stay indexed at the same position of Person.
		EObject newCompany = repo.createObject(cls("org::Company"));
		repo.createLink(ref("org::Company", "employees"), newCompany, ann);
		assertTrue(repo.existsObject(ann));
		assertSame(ann, repo.getObject(cls("org::Person"), 0));
		repo.save();

		// iterating a class while unlinking each visited object from its container
		L0_Var_2<EObject, EClass, EReference> acme = new L0_Var_2<EObject, EClass, EReference>("org::Company", repo);
		acme.setFirstToRoot("org::Company");
		L0_Var_2<EObject, EClass, EReference> person = new L0_Var_2<EObject, EClass, EReference>("org::Person", repo);
		List<Object> visited = new ArrayList<Object>();
		// Unlinking each visited person from Acme's employees during the loop must not skip
		// anyone: all three, including the Manager Eve, are visited in order.
		for (boolean found = person.setFirstToRoot("org::Person"); found; found = person.moveNext()) {
			visited.add(person.getStringAttributeValue("name"));
			acme.deleteLink(person, "employees");
		}
		assertEquals(List.of("Ann", "Bob", "Eve"), visited);
	}

	@Test
	public void deleteLinkActsOnlyOnExistingLinks() throws Exception {
		// Bob's mentor is Eve, not Ann, so this delete must leave the link unchanged.
		repo.deleteLink(ref("org::Person", "mentor"), bob, ann);
		assertSame(eve, bob.eGet(ref("org::Person", "mentor")));

		EObject newCompany = repo.createObject(cls("org::Company"));
		// Ann is not an employee of the new company, so her container must stay the original
		// company.
		repo.deleteLink(ref("org::Company", "employees"), newCompany, ann);
		assertSame(company, ann.eContainer());

		EObject dan = repo.createObject(cls("org::Person"));
		repo.createLink(ref("org::Company", "employees"), newCompany, dan);
		// Removing the only containment leaves Dan without a container, yet he still exists in the
		// repository.
		repo.deleteLink(ref("org::Company", "employees"), newCompany, dan);
		assertNull(dan.eContainer());
		assertTrue(repo.existsObject(dan));
	}

	@Test
	public void deleteObjectCutsReferencesOfNewObjects() throws Exception {
		EObject newCompany = repo.createObject(cls("org::Company"));
		// A ranking link from a new, unsaved company to Ann; deleting Ann must remove that link
		// too, and the save after it must go through.
		repo.createLink(ref("org::Company", "ranking"), newCompany, ann);
		repo.deleteObject(ann);
		assertFalse(repo.existsLink(ref("org::Company", "ranking"), newCompany, ann));
		repo.save();
	}

	@Test
	public void enumValueSurvivesSetOfGet() throws Exception {
		// Enum values travel as qualified strings of the form package::Enum::literal, so a value
		// read back and set again stays SENIOR.
		repo.setAttributeValue(ann, "level", repo.getAttributeValue(ann, "level"));
		assertEquals("org::Level::SENIOR", repo.getAttributeValue(ann, "level"));

		// an enum of generated EMF code
		XMLNamespaceDocumentRoot root = XMLNamespaceFactory.eINSTANCE.createXMLNamespaceDocumentRoot();
		// For an enum of generated EMF code the string uses the literal name, and setting that
		// string back must give the same generated literal instance.
		root.setSpace(SpaceType.PRESERVE_LITERAL);
		assertEquals("namespace::SpaceType::preserve", repo.getAttributeValue(root, "space"));
		repo.setAttributeValue(root, "space", repo.getAttributeValue(root, "space"));
		assertSame(SpaceType.PRESERVE_LITERAL, root.getSpace());
	}

	@Test
	public void casterCopiesExistingObjectsOfAllPackages() throws Exception {
		// Eve is deleted before copying, so the copy must hold no Manager; objects of the nested
		// extra package, such as the Note, are copied as well.
		repo.deleteObject(eve);
		EMFMetaModel targetMetaModel = new EMFMetaModel(URI.createFileURI(new File(dir, "org.ecore").getAbsolutePath()));
		EMFModel target = new EMFModel(targetMetaModel);
		target.addNewResource(new File(dir, "target.xmi").getAbsolutePath());
		EMFModelCaster caster = new EMFModelCaster(repo.getModel(), target);
		caster.transferSourceToTarget();
		caster.saveTarget();

		EMFMetaModel metaModel = new EMFMetaModel(URI.createFileURI(new File(dir, "org.ecore").getAbsolutePath()));
		EMFLxModelRepository copy = new EMFLxModelRepository(new EMFModel(metaModel, new File(dir, "target.xmi").getAbsolutePath()));
		assertEquals(List.of("Ann", "Bob"), names(copy, "org::Person"));
		assertEquals(List.of(), names(copy, "org::Manager"));
		assertEquals(List.of("founded 1990"), names(copy, "org::extra::Note"));
		// Enum attribute values carry over into the copy.
		assertEquals("org::Level::SENIOR", copy.getAttributeValue(copy.getObject(copy.getClassByName("org::Person"), 0), "level"));
	}

	@Test
	public void metamodelsLoadAsModelsAndCopyWithPrimitives() throws Exception {
		// The Ecore file itself is read as a model, so its EClass elements are listed in declared
		// order, with Note from the nested package last.
		EMFModel source = EMFModelUtil.createEMFMetamodelfromPaths(List.of(new File(dir, "org.ecore").getAbsolutePath()));
		List<String> classes = new ArrayList<String>();
		for (EObject o : source.getElementsByTypeList(EcorePackage.Literals.ECLASS)) {
			classes.add(((ENamedElement) o).getName());
		}
		assertEquals(List.of("Person", "Manager", "Company", "Note"), classes);

		// The target is typed by the Ecore metamodel; the check is only that the saved copy holds
		// the Note class.
		EMFModel target = new EMFModel(new EMFMetaModel(EMFMetaModel.ECORE_URI));
		target.addNewResource(new File(dir, "copy.ecore").getAbsolutePath());
		EMFModelCaster caster = new EMFModelCaster(source, target);
		caster.addEcorePrimitives();
		caster.saveTarget();
		assertTrue(Fixtures.read(new File(dir, "copy.ecore")).contains("name=\"Note\""));
	}
}
