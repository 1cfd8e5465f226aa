package example;

import lv.lu.mii.lx.repository.ILxModelRepository;
import lv.lu.mii.lx.runtime.L0_Var_2;
import lv.lu.mii.lx.runtime.L0_Var_2_Exception;

/**
 * A hand-written transformation in the shape the runner loads: every person gets a year older,
 * every employee of a company is made active, and each company hires a newcomer.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Transformation {

	private final ILxModelRepository repo;

	public Transformation(ILxModelRepository repo) {
		this.repo = repo;
	}

	// Persons are all aged before the company pass, so newcomers created in that pass are not
	// aged.
	public void L0_Func__mainMOLAfunction() throws L0_Var_2_Exception {
		L0_Var_2 person = new L0_Var_2("org::Person", repo);
		// iterates Person and its subclass Manager
		for (boolean found = person.setFirstToRoot("org::Person"); found; found = person.moveNext()) {
			person.setLongAttributeValue("age", person.getLongAttributeValue("age") + 1);
		}

		L0_Var_2 company = new L0_Var_2("org::Company", repo);
		L0_Var_2 employee = new L0_Var_2("org::Person", repo);
		// One newcomer variable serves every company; the attributes set after addObj apply to the
		// object that call created for the current company.
		L0_Var_2 newcomer = new L0_Var_2("org::Person", repo);
		for (boolean found = company.setFirstToRoot("org::Company"); found; found = company.moveNext()) {
			// The employee variable is started again from each company, so its position never
			// carries over from the previous company.
			for (boolean hired = employee.setFirstFrom(company, "employees"); hired; hired = employee.moveNext()) {
				employee.setBoolAttributeValue("active", true);
			}
			newcomer.addObj("org::Person");
			newcomer.setStringAttributeValue("name", "Newcomer at " + company.getStringAttributeValue("name"));
			newcomer.setEnumAttributeValue("level", "org::Level::JUNIOR");
			company.addLink(newcomer, "employees");
		}
	}
}
