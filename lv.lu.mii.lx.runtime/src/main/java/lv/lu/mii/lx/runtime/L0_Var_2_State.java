package lv.lu.mii.lx.runtime;

/* Base class of the states of a L0_Var_2 */
public class L0_Var_2_State<OBJECT, CLASS, ASSOCIATION> {

	/**
	 * State object of one L0_Var_2; the constructors create it with its owner.
	 */
	final L0_Var_2<OBJECT, CLASS, ASSOCIATION> owner;

	L0_Var_2_State(L0_Var_2<OBJECT, CLASS, ASSOCIATION> owner) {
		this.owner = owner;
	}

	/**
	 * Defaults for states that do not support an operation; lookups and setup throw, while queries
	 * report an empty variable.
	 */
	OBJECT getCurrObjID() {
		throw new UnsupportedOperationException("UnsupportedOperation");
	}

	boolean setFirstToRoot(String className) throws L0_Var_2_Exception {
		throw new UnsupportedOperationException("UnsupportedOperation");
	}

	boolean setFirstFrom(OBJECT startObj, String assocName) {
		throw new UnsupportedOperationException("UnsupportedOperation");
	}

	void setNull() {
		return;
	}

	/*
	 * In general a state is reacting on isNull requests. Returns true if current
	 * L0_var_2 does not point to an object in a repository.
	 */
	boolean isNull() {
		// By default a state points at no object, so the variable reads as null.
		return (true);
	}

	boolean moveNext() {
		return (false);
	}

	void assign(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs) throws L0_Var_2_Exception {
		return;
	}

	void addObj(OBJECT newObj, CLASS newObjClass) {
		throw new UnsupportedOperationException("UnsupportedOperation");
	}

	boolean pointsToBadObj() {
		// By default a state reports that it points at a bad object.
		return (true);
	}

	OBJECT getRawObj() {
		return null;
	}
}
