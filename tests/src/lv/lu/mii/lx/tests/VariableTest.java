/*
 * Tests the L0_Var_2 cursor over an EMF model repository, using a fixture model whose assertions
 * show a company with employees Ann, Bob and Eve, where Eve is an org::Manager. Before each test,
 * load sets up a directory and a repository, so tests share no repository instance. Variables are
 * built through var, root and employee, and names drains a variable through moveNext, starting
 * from a positioning result the caller passes in. Tests cover saving, iteration, link order, typed
 * attributes, assignment, equality, sessions and error reporting, and printed captures messages
 * that are printed rather than thrown.
 */
package lv.lu.mii.lx.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import lv.lu.mii.lx.repository.emfImpl.EMFLxModelRepository;
import lv.lu.mii.lx.runtime.ExpandOnlyList;
import lv.lu.mii.lx.runtime.L0_Var_2;
import lv.lu.mii.lx.runtime.L0_Var_2_Exception;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** What a transformation does to a model through L0_Var_2 over EMFLxModelRepository. */
public class VariableTest {

	/**
	 * Kept so a test can reload the saved model from the same directory.
	 */
	private File dir;
	private EMFLxModelRepository repo;

	/**
	 * Runs before every test, so changes one test makes to the model are not seen by the next.
	 */
	@BeforeEach
	public void load() throws Exception {
		dir = Fixtures.copyExample();
		repo = Fixtures.repository(dir);
	}

	private L0_Var_2<EObject, EClass, EReference> var(String className) {
		return new L0_Var_2<EObject, EClass, EReference>(className, repo);
	}

	/**
	 * The result of setFirstToRoot is ignored, so a class with no instances leaves the variable as
	 * it was.
	 */
	private L0_Var_2<EObject, EClass, EReference> root(String className) throws L0_Var_2_Exception {
		L0_Var_2<EObject, EClass, EReference> v = var(className);
		v.setFirstToRoot(className);
		return v;
	}

	/**
	 * Makes a fresh org::Company root variable on each call and scans its employees end, failing
	 * the test with the sought name if none matches.
	 */
	private L0_Var_2<EObject, EClass, EReference> employee(String name) throws L0_Var_2_Exception {
		L0_Var_2<EObject, EClass, EReference> v = var("org::Person");
		for (boolean found = v.setFirstFrom(root("org::Company"), "employees"); found; found = v.moveNext()) {
			if (name.equals(v.getStringAttributeValue("name"))) {
				return v;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * The caller positions the variable first and passes the boolean it got; false gives an empty
	 * list, and the variable is left past its last element.
	 */
	private List<String> names(L0_Var_2<EObject, EClass, EReference> v, boolean found) throws L0_Var_2_Exception {
		List<String> names = new ArrayList<String>();
		for (; found; found = v.moveNext()) {
			names.add(v.getStringAttributeValue("name"));
		}
		return names;
	}

	/** What the action prints to standard output. */
	private static String printed(Executable action) throws Throwable {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on so every println reaches the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			action.execute();
		} finally {
			// Restored in finally so a throwing action does not leave System.out redirected for
			// later tests.
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	public void transformationChangesSavedModel() throws Exception {
		L0_Var_2<EObject, EClass, EReference> company = root("org::Company");
		L0_Var_2<EObject, EClass, EReference> person = var("org::Person");
		person.addObj("org::Person");
		person.setStringAttributeValue("name", "Dan");
		company.addLink(person, "employees");
		repo.save();

		// Reloading from the same directory shows that the change was written by save and is not
		// only in memory.
		EMFLxModelRepository saved = Fixtures.repository(dir);
		L0_Var_2<EObject, EClass, EReference> again = new L0_Var_2<EObject, EClass, EReference>("org::Person", saved);
		// Dan is created last but is expected before Eve, the one Manager, so root order is not
		// plain insertion order.
		assertEquals(List.of("Ann", "Bob", "Dan", "Eve"), names(again, again.setFirstToRoot("org::Person")));
	}

	@Test
	public void iterationCoversSubclassesAndSurvivesDeletion() throws Exception {
		L0_Var_2<EObject, EClass, EReference> person = var("org::Person");
		assertEquals(List.of("Ann", "Bob", "Eve"), names(person, person.setFirstToRoot("org::Person")));
		// Iterating org::Manager gives only Eve, while org::Person also yields her, so root
		// iteration includes subclass instances.
		assertEquals(List.of("Eve"), names(person, person.setFirstToRoot("org::Manager")));

		List<String> deleted = new ArrayList<String>();
		// Each current object is deleted inside the loop, and moveNext is still expected to reach
		// the rest.
		for (boolean found = person.setFirstToRoot("org::Person"); found; found = person.moveNext()) {
			deleted.add(person.getStringAttributeValue("name"));
			person.deleteObj();
		}
		assertEquals(List.of("Ann", "Bob", "Eve"), deleted);
		assertFalse(person.setFirstToRoot("org::Person"));
	}

	@Test
	public void navigationFollowsAssociationOrder() throws Exception {
		L0_Var_2<EObject, EClass, EReference> company = root("org::Company");
		L0_Var_2<EObject, EClass, EReference> person = var("org::Person");
		assertEquals(List.of("Ann", "Bob", "Eve"), names(person, person.setFirstFrom(company, "employees")));
		// The ranking end holds the same people as employees but in its own stored order.
		assertEquals(List.of("Bob", "Ann"), names(person, person.setFirstFrom(company, "ranking")));
		// An unpositioned company variable gives false rather than an exception.
		assertFalse(person.setFirstFrom(var("org::Company"), "employees"));
	}

	@Test
	public void addObjTakesOnlySubclassesOfDeclaredClass() throws Exception {
		L0_Var_2<EObject, EClass, EReference> person = var("org::Person");
		person.addObj("org::Manager");
		assertTrue(person.isTypeOf("org::Manager"));

		L0_Var_2<EObject, EClass, EReference> manager = var("org::Manager");
		// Adding an object of a superclass through a Manager variable throws, with a message
		// prefix the test checks.
		L0_Var_2_Exception e = assertThrows(L0_Var_2_Exception.class, () -> manager.addObj("org::Person"));
		assertTrue(e.getMessage().startsWith("Incompatible types in addObj"), e.getMessage());
	}

	@Test
	public void voidPointerTakesAnyClass() throws Throwable {
		// Built without a class name, this variable takes any class and can be re-rooted to
		// org::Person after holding a Company.
		L0_Var_2<EObject, EClass, EReference> any = new L0_Var_2<EObject, EClass, EReference>(repo);
		any.addObj("org::Company");
		assertTrue(any.isTypeOf("org::Company"));
		assertEquals(List.of("Ann", "Bob", "Eve"), names(any, any.setFirstToRoot("org::Person")));

		L0_Var_2<EObject, EClass, EReference> bob = employee("Bob");
		any.assign(bob);
		assertTrue(any.equals(bob));

		L0_Var_2<EObject, EClass, EReference> fresh = new L0_Var_2<EObject, EClass, EReference>(repo);
		// Assigning to a variable that has held nothing is expected to print nothing.
		assertEquals("", printed(() -> fresh.assign(bob)));
		assertTrue(fresh.equals(bob));
	}

	@Test
	public void linksAreAddedInOrderAndDeleted() throws Exception {
		L0_Var_2<EObject, EClass, EReference> company = root("org::Company");
		L0_Var_2<EObject, EClass, EReference> ann = employee("Ann");
		L0_Var_2<EObject, EClass, EReference> bob = employee("Bob");
		L0_Var_2<EObject, EClass, EReference> eve = employee("Eve");
		L0_Var_2<EObject, EClass, EReference> ranked = var("org::Person");

		// addLink appends: Bob, Ann becomes Bob, Ann, Eve.
		company.addLink(eve, "ranking");
		assertEquals(List.of("Bob", "Ann", "Eve"), names(ranked, ranked.setFirstFrom(company, "ranking")));
		company.deleteLink(eve, "ranking");
		// After removing Eve, addLinkAfter inserts her after Bob, so Bob, Ann becomes Bob, Eve,
		// Ann.
		company.addLinkAfter("ranking", eve, bob);
		assertEquals(List.of("Bob", "Eve", "Ann"), names(ranked, ranked.setFirstFrom(company, "ranking")));

		assertTrue(company.hasLink(ann, "ranking"));
		company.deleteLink(ann, "ranking");
		assertFalse(company.hasLink(ann, "ranking"));
		// Deleting the ranking link leaves Ann's employees link in place.
		assertTrue(company.hasLink(ann, "employees"));

		assertTrue(bob.hasLink(eve, "mentor"));
		// Bob's mentor was Eve, and afterwards only Ann is his mentor, so addLink on mentor
		// replaces the partner rather than adding one.
		bob.addLink(ann, "mentor");
		assertTrue(bob.hasLink(ann, "mentor"));
		assertFalse(bob.hasLink(eve, "mentor"));
	}

	@Test
	public void typedAttributesReadAndWrite() throws Exception {
		L0_Var_2<EObject, EClass, EReference> ann = employee("Ann");
		assertEquals(30, ann.getLongAttributeValue("age"));
		assertEquals(1500.5, ann.getRealAttributeValue("salary"));
		assertTrue(ann.getBoolAttributeValue("active"));
		assertEquals("org::Level::SENIOR", ann.getEnumAttributeValue("level"));

		ann.setStringAttributeValue("name", "Anna");
		ann.setLongAttributeValue("age", 31);
		ann.setRealAttributeValue("salary", 1600.25);
		ann.setBoolAttributeValue("active", false);
		ann.setEnumAttributeValue("level", "org::Level::JUNIOR");
		L0_Var_2<EObject, EClass, EReference> bob = employee("Bob");
		// Ann's new level shows no change in Bob's level, so the check re-reads it after setting.
		bob.setEnumAttributeValue("level", "org::Level::SENIOR");
		assertEquals("org::Level::SENIOR", bob.getEnumAttributeValue("level"));
		assertEquals("Anna", ann.getStringAttributeValue("name"));
		assertEquals(31, ann.getLongAttributeValue("age"));
		assertEquals(1600.25, ann.getRealAttributeValue("salary"));
		assertFalse(ann.getBoolAttributeValue("active"));
		assertEquals("org::Level::JUNIOR", ann.getEnumAttributeValue("level"));
	}

	@Test
	public void assignmentBetweenDirectAndRelationVariables() throws Exception {
		L0_Var_2<EObject, EClass, EReference> company = root("org::Company");
		L0_Var_2<EObject, EClass, EReference> direct = root("org::Person");
		L0_Var_2<EObject, EClass, EReference> relation = var("org::Person");
		relation.setFirstFrom(company, "employees");
		// moveNext after the first employee leaves relation on Bob, the second.
		relation.moveNext();

		direct.assign(relation);
		assertTrue(direct.equals(relation));
		assertEquals("Bob", direct.getStringAttributeValue("name"));

		direct.setFirstToRoot("org::Manager");
		relation.assign(direct);
		assertTrue(relation.equals(direct));
		assertEquals("Eve", relation.getStringAttributeValue("name"));

		// after NULL: a direct variable takes a relation variable again
		L0_Var_2<EObject, EClass, EReference> nothing = var("org::Person");
		direct.assign(nothing);
		assertTrue(direct.isNull());
		direct.assign(relation);
		assertEquals("Eve", direct.getStringAttributeValue("name"));

		// after NULL a relation variable has no partners left: the assignment fails to NULL
		relation.assign(nothing);
		assertTrue(relation.isNull());
		relation.assign(direct);
		assertTrue(relation.isNull());
	}

	@Test
	public void assignmentOfDeletedObjectReadsNull() throws Exception {
		L0_Var_2<EObject, EClass, EReference> person = root("org::Person");
		L0_Var_2<EObject, EClass, EReference> manager = root("org::Manager");
		// After the Manager object is deleted, assigning the variable that held it yields a null
		// variable.
		manager.deleteObj();
		person.assign(manager);
		assertTrue(person.isNull());
	}

	@Test
	public void expandOnlyListKeepsOneOfEachAndSkipsRemovedSlots() {
		ExpandOnlyList<String> list = new ExpandOnlyList<String>();
		// The duplicate "a" is expected to end up at its later position, giving b, a, c.
		list.addAll(List.of("a", "b", "a", "c"));
		List<String> seen = new ArrayList<String>();
		for (String s : list) {
			seen.add(s);
		}
		assertEquals(List.of("b", "a", "c"), seen);
		assertTrue(list.listIterator(list.size()).hasPrevious());
		// From index 1 there is expected to be no previous element, consistent with the first "a"
		// slot being skipped.
		assertFalse(list.listIterator(1).hasPrevious());
		ExpandOnlyList<String> first = new ExpandOnlyList<String>();
		first.addAll(List.of("a", "b"));
		// Removing "b" leaves "a" in slot 0, so index 1 still has a previous element.
		first.remove("b");
		assertTrue(first.listIterator(1).hasPrevious());
	}

	@Test
	public void equalsComparesObjectsAndIsTypeOfExactClass() throws Exception {
		L0_Var_2<EObject, EClass, EReference> eve = employee("Eve");
		L0_Var_2<EObject, EClass, EReference> manager = root("org::Manager");
		assertTrue(eve.equals(manager));
		assertTrue(eve.notEquals(employee("Ann")));
		// Two variables holding nothing compare equal, even with different declared classes.
		assertTrue(var("org::Person").equals(var("org::Manager")));
		assertTrue(eve.isTypeOf("org::Manager"));
		// isTypeOf checks the exact class: Eve is a Manager and not reported as a Person.
		assertFalse(eve.isTypeOf("org::Person"));
	}

	@Test
	public void newSessionMakesVariablesNull() throws Exception {
		L0_Var_2<EObject, EClass, EReference> person = root("org::Person");
		assertTrue(person.isNotNull());
		// Starting a session is expected to null existing variables and stop their iteration.
		repo.startSession();
		assertTrue(person.isNull());
		assertFalse(person.moveNext());
	}

	@Test
	public void errorsAreReported() throws Throwable {
		L0_Var_2<EObject, EClass, EReference> nothing = var("org::Person");
		// Writing an attribute through a null variable throws, unlike the unknown-class cases
		// below, which only print.
		assertThrows(L0_Var_2_Exception.class, () -> nothing.setStringAttributeValue("name", "x"));

		String out = printed(() -> {
			var("org::Nobody");
			assertFalse(nothing.setFirstToRoot("org::Nobody"));
			employee("Ann").addLink(employee("Bob"), "friends");
		});
		assertTrue(out.contains(" Class org::Nobody does not exist."), out);
		assertTrue(out.contains("Association org::Person friends does not exist."), out);
		// lx.log is read from the working directory, and its line carries a " !!!  " prefix that
		// the printed form is not checked for.
		assertTrue(Fixtures.read(new File("lx.log")).contains(" !!!  Class org::Nobody does not exist."));
	}
}
