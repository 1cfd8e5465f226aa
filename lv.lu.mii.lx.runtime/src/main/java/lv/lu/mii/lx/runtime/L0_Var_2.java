package lv.lu.mii.lx.runtime;

import java.util.ArrayList;
import java.util.StringTokenizer;

import lv.lu.mii.lx.repository.ILxModelRepository;

/**
 * This object is a handler of an object at a certain moment of time.
 */
@SuppressWarnings({ "nls", "unchecked", "rawtypes" })
public class L0_Var_2<OBJECT, CLASS, ASSOCIATION> {

	/**
	 * indicates that check in repository was not successful. See
	 * getCurrObjIndex()
	 */
	public static final int badInd = -1;

	public static final String nullPointerException = "Attempt to use unexisting object"; //$NON-NLS-1$

	public static final String unSupportedOperation = "Attempt to use unsupportted operation"; //$NON-NLS-1$

	public static final String classDoesNotExist = "Class does not exist"; //$NON-NLS-1$

	public static final String assignmentFailed = "Assignment Failed."; //$NON-NLS-1$

	public static void terminateL0Program() throws L0_Var_2_Exception {
		// Ends the running program by throwing; callers treat the exception as program
		// termination.
		throw new L0_Var_2_Exception("");
	}

	static enum L0_VarKind {
		DirRef, RefByRel, UnInit
	}

	L0_VarKind getKind() {
		// The constructors always call changeState, so a null state would mean construction was
		// skipped.
		assert (currentState != null);
		if (currentState instanceof DirectReferenceToRoot) {
			return L0_VarKind.DirRef;
		} else if (currentState instanceof ReferenceByRelation) {
			return L0_VarKind.RefByRel;
		} else if (currentState instanceof UnInitialized) {
			return L0_VarKind.UnInit;
		} else {
			// Any other state type is treated as uninitialized.
			return L0_VarKind.UnInit;
		}
	}

	public String debugPrint() {
		if (isNull()) {
			return " null ";
		}
		final OBJECT currObjID = getCurrentObjID();
		return String.valueOf(currObjID);
	}

	// / S T A T E
	/**
	 * Pointer to repository, where actual objects stored.
	 */
	ILxModelRepository<OBJECT/* RepositoryID */, CLASS/* ClassID */, ASSOCIATION/* LinkTypeID */> repo = null;

	// ---------------------- states --------------

	DirectReferenceToRoot<OBJECT, CLASS, ASSOCIATION> directObjAddr;

	ReferenceByRelation<OBJECT, CLASS, ASSOCIATION> indirectObjAddr;

	UnInitialized<OBJECT, CLASS, ASSOCIATION> uninit;

	// ---------------------- non - kind specific ------
	/**
	 * short name of class as declared in Ufa-fragment. E.g."LinkedList"
	 */
	String classNameInDecl;

	/**
	 * ID of the Meta-Session in which current object was initialized. if current
	 * sessionID > lastInitInSession then the obj is no longer valid
	 */
	long lastInitInSession;

	/**
	 * True iff this L0_var_2 is of type "Elem *elPtr;"
	 */
	boolean isVoidPointer;

	// / C O N S T R U C T O R S

	private L0_Var_2(CharSequence className, ILxModelRepository<OBJECT, CLASS, ASSOCIATION> repo, boolean isVoidPointer) {
		this.repo = repo;
		this.classNameInDecl = className.toString();
		this.isVoidPointer = isVoidPointer;

		// All three states are created once and reused; changeState only switches among them.
		directObjAddr = new DirectReferenceToRoot<OBJECT, CLASS, ASSOCIATION>(this);
		indirectObjAddr = new ReferenceByRelation<OBJECT, CLASS, ASSOCIATION>(this);
		uninit = new UnInitialized<OBJECT, CLASS, ASSOCIATION>(this);

		changeState(L0_VarKind.UnInit);
	}

	/** for "Elem elem;" */
	public L0_Var_2(CharSequence className, ILxModelRepository<OBJECT, CLASS, ASSOCIATION> repo) {
		this(className, repo, false);
		// A missing class is only reported; the variable is still built in the uninitialized
		// state.
		if (repo.getClassByName(className.toString()) == null) {
			Msg.ShowClassDoesNotExist(className.toString());
		}

	}

	/** for "Elem *elem;" */
	public L0_Var_2(ILxModelRepository<OBJECT, CLASS, ASSOCIATION> repo) {
		// The declared class name is empty for the "Elem *elem;" form, and addObj skips the
		// subclass check when isVoidPointer is set.
		this("", repo, true);
	}

	/**
	 * Copy ctor
	 */
	public L0_Var_2(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs) // Copy-constructor
	{
		// A freshly constructed object can never be rhs, so this check never returns early.
		if (this == rhs) {
			return;
		}

		// Each state is copied with this as its new owner, so the copy does not share state
		// objects with rhs.
		directObjAddr = new DirectReferenceToRoot<OBJECT, CLASS, ASSOCIATION>(rhs.directObjAddr, this);
		indirectObjAddr = new ReferenceByRelation<OBJECT, CLASS, ASSOCIATION>(rhs.indirectObjAddr, this);
		uninit = new UnInitialized<OBJECT, CLASS, ASSOCIATION>(rhs.uninit, this);

		this.classNameInDecl = new String(rhs.classNameInDecl);
		this.lastInitInSession = rhs.lastInitInSession;
		this.isVoidPointer = rhs.isVoidPointer;
		this.repo = rhs.repo;

		// The copy takes the same kind of state as rhs, and uses its own copied state object.
		changeState(rhs.getKind());
	}

	// /H E L P E R F U N C T I O N S

	void changeState(L0_VarKind newKind) {

		switch (newKind) {
		case DirRef:
			this.currentState = directObjAddr;
			break;
		case RefByRel:
			this.currentState = indirectObjAddr;
			break;
		case UnInit:
			this.currentState = uninit;
			break;
		default:
			// Unreachable for the three enum values; a null state would make the later calls throw
			// NullPointerException.
			this.currentState = null;
		}
	}

	// ------------------ / S T A T E --------------------------------------
	/**
	 * effect: after this L0_var_2 points to the first object in the repository
	 * of the class with the given name, which is a root of the model.
	 */
	public boolean setFirstToRoot(CharSequence className) throws L0_Var_2_Exception {
		// Stamping the session first means isNull no longer reports this variable as stale.
		lastInitInSession = repo.getCurrSessionID(); /* lazy initialization */
		changeState(L0_VarKind.DirRef);
		return currentState.setFirstToRoot(className.toString());
	}

	/**
	 * Effect: sets current rep obj to the repository obj pointed by
	 * startObj.assocName
	 */
	public boolean setFirstFrom(L0_Var_2<OBJECT, CLASS, ASSOCIATION> startObj, CharSequence assocName) {
		if (startObj.isNull()) {
			// starting from a null object gives a null result
			lastInitInSession = repo.getCurrSessionID(); /* lazy initialization */
			changeState(L0_VarKind.RefByRel);
			setNull(); /* .. and currentState.setNull() */
			return false;
		}

		final OBJECT rhsObj = startObj.getCurrentObjID();
		lastInitInSession = repo.getCurrSessionID(); /* lazy initialization */
		changeState(L0_VarKind.RefByRel);
		// The start object's ID is read before changeState, since startObj may be this same
		// variable.
		return currentState.setFirstFrom(rhsObj, assocName.toString());

	}

	public void setNull() /* analogous to setting to 'zero' */{

		// Both branches do the same thing: clear the current state, then become uninitialized.
		if (lastInitInSession < repo.getCurrSessionID()) // in another session ?
		{
			currentState.setNull();
			changeState(L0_VarKind.UnInit);
		} else {
			currentState.setNull();
			changeState(L0_VarKind.UnInit);
		}

		// Restamping with the current session stops an old session from making this reset variable
		// look stale.
		lastInitInSession = repo.getCurrSessionID();

	}

	boolean pointsToBadObj() {
		return currentState.pointsToBadObj();
	}

	public boolean isNull() {
		// A variable last set in an earlier session reads as null, whatever its state holds.
		if (lastInitInSession < repo.getCurrSessionID()) {
			return true;
		} else {
			return currentState.isNull();
		}
	}

	public boolean isNotNull() {
		return !isNull();
	}

	public void deleteObj() {
		if (isNull()) /* nothing to delete */{
			return;
		}
		// Only the repository object is deleted; this variable keeps its state and may still point
		// at it.
		repo.deleteObject(getCurrentObjID());
	}

	/* a variable initialized in an earlier session is reset before moving */
	public boolean moveNext() {
		if (lastInitInSession < repo.getCurrSessionID()) // in another session ?
		{
			// Stale variables drop to UnInit, whose moveNext returns false by default, so
			// iteration stops.
			changeState(L0_VarKind.UnInit);
		}
		return currentState.moveNext();
	}

	/* Helper function */
	/** Gets current repository ObjID. */
	OBJECT getCurrentObjID()

	{
		if (isNull()) {
			return null; /* object not found in repository */
		}
		return currentState.getCurrObjID();
	}

	int getCurrObjIndex() // package protected
	{
		assert (currentState != null);
		try {
			// The cast fails for any state other than DirectReferenceToRoot; the catch turns that
			// into badInd.
			final DirectReferenceToRoot<OBJECT, CLASS, ASSOCIATION> drt = (DirectReferenceToRoot<OBJECT, CLASS, ASSOCIATION>) currentState;
			return drt.currObjInd;
		} catch (Throwable e) {
			return L0_Var_2.badInd;
		}
	}

	public OBJECT getRawObjID() {
		return currentState.getRawObj();
	}

	/**
	 * effect: modifies attribute with name = attributeName of the current obj. If
	 * cur obj = null the program is terminated; if no such attribute is defined
	 * for this class an L0_Var_2_Exception is thrown.
	 */
	public void setAttributeValue(CharSequence attributeName, Object newValue) throws L0_Var_2_Exception {

		if (!isNull()) {
			try {
				repo.setAttributeValue(getCurrentObjID(), attributeName.toString(), newValue); // do the procedural
																				// change in the
																				// data repo
			} catch (NoSuchFieldException e) {
				throw new L0_Var_2_Exception(e);
			}
		} else {
			Msg.ShowErrMsg(L0_Var_2.nullPointerException + "\n" + "Programm will now exit !");
			terminateL0Program();
			// Not reached, because terminateL0Program always throws.
			assert (false);
		}
	}

	static String StrRoutine_splitQName(CharSequence in, ArrayList<String> qualifiers) {
		if (in == null) {
			return null;
		}

		// StringTokenizer treats each ':' as a delimiter and drops empty tokens, so "A::B" yields
		// "A" and "B".
		final StringTokenizer tokenizer = new StringTokenizer(in.toString(), "::", false);

		String res = null;
		while (tokenizer.hasMoreTokens()) {
			res = tokenizer.nextToken();
			if (qualifiers != null) {
				qualifiers.add(res);
			}
		}

		// The last token is removed and returned, leaving only the qualifiers in the list; "A::B"
		// returns "B" and leaves ["A"]. A name with no tokens returns null.
		if (qualifiers != null && res != null) {
			qualifiers.remove(qualifiers.size() - 1);
		}

		return res;
	}

	public void setEnumAttributeValue(CharSequence attrName, CharSequence enumLiteralName) throws L0_Var_2_Exception {
		setAttributeValue(attrName, enumLiteralName);
	}

	public void setBoolAttributeValue(CharSequence attrName, boolean newValue) throws L0_Var_2_Exception {
		setAttributeValue(attrName, newValue);
	}

	public void setLongAttributeValue(CharSequence attrName, long newValue) throws L0_Var_2_Exception {
		setAttributeValue(attrName, newValue);
	}

	public void setRealAttributeValue(CharSequence attrName, double newValue) throws L0_Var_2_Exception {
		setAttributeValue(attrName, newValue);
	}

	public void setStringAttributeValue(CharSequence attrName, CharSequence newValue) throws L0_Var_2_Exception {
		setAttributeValue(attrName, newValue);
	}

	/**
	 * effect: returns value of attribute with name = attrName of the current obj,
	 * or returns null if attr is not defined for this class. If currObj = null
	 * the program is terminated.
	 */
	public Object getAttributeValue(CharSequence attributeName) throws L0_Var_2_Exception {
		if (!isNull()) {
			try {
				return repo.getAttributeValue(getCurrentObjID(), attributeName.toString());
			} catch (NoSuchFieldException e) {
				// An unknown attribute only prints a stack trace and returns null, unlike the
				// setter, which throws.
				e.printStackTrace();
				return null;
			}
		} else {
			Msg.ShowErrMsg(L0_Var_2.nullPointerException + "\n" + "Programm will now exit !");
			terminateL0Program();
			assert (false);
			return null;
		}
	}

	public String getEnumAttributeValue(CharSequence attrName) throws L0_Var_2_Exception {
		final Object enumLiteral = getAttributeValue(attrName);
		// Throws NullPointerException when the attribute is unknown, since getAttributeValue
		// returns null for it.
		return enumLiteral.toString();
	}

	public String getStringAttributeValue(CharSequence attrName) throws L0_Var_2_Exception {
		final Object attrValue = getAttributeValue(attrName);
		String result_str = null;
		if (attrValue != null) {
			// A non-String value makes this cast throw ClassCastException.
			result_str = (String) attrValue;
		}
		return result_str;
	}

	public boolean getBoolAttributeValue(CharSequence attrName) throws L0_Var_2_Exception {
		final Boolean res = (Boolean) getAttributeValue(attrName);
		// Unboxing throws NullPointerException when the attribute is unknown.
		return res;
	}

	public long getLongAttributeValue(CharSequence attrName) throws L0_Var_2_Exception {
		final Number n = (Number) getAttributeValue(attrName);
		// Any Number is accepted; a Double value is truncated toward zero, so 2.9 gives 2.
		long res = n.longValue();
		return res;
	}

	public double getRealAttributeValue(CharSequence attrName) throws L0_Var_2_Exception {
		final Double res = (Double) getAttributeValue(attrName);
		return res;
	}

	public void assign(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs) throws L0_Var_2_Exception {
		/*
		 * L0_Var:: =L0_Var not supported in Java
		 */

		this.lastInitInSession = repo.getCurrSessionID(); /* lazy initialization */
		// An uninitialized target is first bound to the first root of its declared class, so the
		// state can take the assignment; a void pointer has no declared class and starts null.
		if (getKind() == L0_VarKind.UnInit) {
			changeState(L0_VarKind.DirRef);
			if (this.isVoidPointer) {
				currentState.setNull();
			} else {
				currentState.setFirstToRoot(this.classNameInDecl);
			}
		}

		currentState.assign(rhs);

	}

	public void addObj(CharSequence className) throws L0_Var_2_Exception {
		/* lxAddObj(Class org) */
		this.lastInitInSession = repo.getCurrSessionID(); /* lazy initialization */
		final CLASS classID = repo.getClassByName(className.toString());

		if (classID == null) {
			Msg.ShowClassDoesNotExist(className.toString());
			// The variable is set to null so no earlier object stays reachable after a failed
			// create.
			changeState(L0_VarKind.UnInit);
			setNull();
			return;
		}
		/*
		 * the requested class must be the declared class or one of its subclasses
		 */
		if (!this.isVoidPointer) {
			final CLASS clIdInDecl = repo.getClassByName(this.classNameInDecl);
			// The requested class is legal if it equals the declared class or is a subclass of it.
			boolean legalSubClass = repo.isSuperClassOf(clIdInDecl, classID);
			legalSubClass = legalSubClass || (clIdInDecl == classID);

			if (!legalSubClass) {
				String msg = "Incompatible types in addObj(requested class is not subclass of declared class)\n" + //$NON-NLS-1$
						"declared class name : \"" + this.classNameInDecl + "\"\n" + //$NON-NLS-1$ //$NON-NLS-2$
						" requested class name : \"" + className + "\".";//$NON-NLS-1$ //$NON-NLS-2$$NON-NLS-3$
				throw new L0_Var_2_Exception(msg);
			}
		}
		/* then -- actions of modeling */
		final OBJECT createdObj = repo.createObject(classID);
		assert (createdObj != null);
		// The new object is stored in the direct-reference state.
		changeState(L0_VarKind.DirRef);
		currentState.addObj(createdObj, classID);
	}

	public void addLink(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs, CharSequence assocName) {
		/* Object::addLink(Object org); */
		if (isNull() || rhs.isNull()) {
			/*
			 * Precondition : "........//Possible run-time error: 'Null in AddLink.'"
			 */
			Msg.ShowMessage("Null in AddLink.");
			return;
		}

		// IDs are read before repository calls, and both sides have just been checked as not null.
		final OBJECT lhs_currObjID_LOC = getCurrentObjID();
		final OBJECT RHS_currObjID_LOC = rhs.getCurrentObjID();

		final CLASS lhsCl = repo.getObjectType(lhs_currObjID_LOC);
		// The association is looked up on the runtime class of the left object, not on its
		// declared class.
		final ASSOCIATION linkTypeID = repo.getAssociationByName(lhsCl, assocName.toString());

		if (linkTypeID == null) {
			Msg.ShowAssocDoesNotExist(repo.getClassName(lhsCl), assocName.toString());
			return;
		}
		repo.createLink(linkTypeID, lhs_currObjID_LOC, RHS_currObjID_LOC);

		return;
	}

	public void addLinkAfter(CharSequence assocName, // name of the association. E.g. "e.es"
			L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs, // will be found to the right in the association
			L0_Var_2<OBJECT, CLASS, ASSOCIATION> afterPartner // this link will be immediately after afterPartner
	){
		if (isNull() || rhs.isNull() || afterPartner.isNull()) {
			/*
			 * Precondition : "........//Possible run-time error: 'Null in AddLink.'"
			 */
			Msg.ShowMessage("Null in AddLink.");
			return;
		}

		final OBJECT lhs_currObjID_LOC = getCurrentObjID();
		final OBJECT RHS_currObjID_LOC = rhs.getCurrentObjID();
		final OBJECT afterPartnerID = afterPartner.getCurrentObjID();

		final CLASS lhsCl = repo.getObjectType(lhs_currObjID_LOC);
		final ASSOCIATION linkTypeID = repo.getAssociationByName(lhsCl, assocName.toString());

		if (linkTypeID == null) {
			Msg.ShowAssocDoesNotExist(repo.getClassName(lhsCl), assocName.toString());
			return;
		}
		repo.createLinkAfter(linkTypeID, lhs_currObjID_LOC, RHS_currObjID_LOC, afterPartnerID);

		return;
	}

	public void deleteLink(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs, CharSequence assocName) {
		if (isNull() || rhs.isNull()) {
			Msg.ShowMessage("Null in Delete Link. No deletion occured.");
			return;
		}

		final OBJECT lhs_currObjID_LOC = getCurrentObjID();
		final OBJECT RHS_currObjID_LOC = rhs.getCurrentObjID();

		final CLASS lhsClId = repo.getObjectType(lhs_currObjID_LOC);
		final ASSOCIATION linkTypeID = repo.getAssociationByName(lhsClId, assocName.toString());

		if (linkTypeID == null) {
			Msg.ShowAssocDoesNotExist(repo.getClassName(lhsClId), assocName.toString());
			return;
		}
		repo.deleteLink(linkTypeID, lhs_currObjID_LOC, RHS_currObjID_LOC);
		return;
	}

	/**
	 * @return true, iff the current obj is instantiated from the class specified in
	 *         the className argument. Example: { obj.isTypeOf("Gap") }
	 * @throws L0_Var_2_Exception if the current obj is null
	 */
	public boolean isTypeOf(CharSequence className) throws L0_Var_2_Exception {
		if (isNull()) {
			Msg.ShowMessage("Null in isTypeOf." + "\n" + "Programm will now exit !");
			// terminateL0Program always throws, so the lookups below run only for a non-null
			// object.
			terminateL0Program();
		}

		final CLASS classIdByName = repo.getClassByName(className.toString());

		if (classIdByName == null) {
			return false;
		}
		final CLASS objCurrType = repo.getObjectType(getCurrentObjID());

		if (objCurrType == null) {
			return false;
		}
		// Only the exact class matches; an instance of a subclass gives false.
		return objCurrType.equals(classIdByName);
	}

	/* ---------------------------- EQUALITY -------------------------------------- */
	/*
	 * two L0_vars are equeal if and only if they point to the identical object
	 */
	public boolean equals(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs) /* operator == smth more than just Java "==" */
	{
		final boolean bothNull = this.isNull() && rhs.isNull();
		if (bothNull) {
			return true;
		}

		final boolean anyIsNull = this.isNull() || rhs.isNull();
		if (anyIsNull) {
			return false;
		}

		// Uses reference identity on the IDs, so equal but distinct ID objects count as different.
		final boolean pointedObjEquals = this.getCurrentObjID() == rhs.getCurrentObjID();

		return pointedObjEquals;
	}

	public boolean notEquals(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs) /* operator != */
	{
		return !this.equals(rhs);
	}

	/*
	 * obj1.hasLink( obj2, "link") iff obj1.link.collects(r | r == obj2).asBoolean()
	 */
	public boolean hasLink(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs, CharSequence assocName) {
		// A null on either side means no link; unlike addLink, no message is shown.
		if (this.isNull() || rhs.isNull()) {
			return false;
		}

		final CLASS currClassID = repo.getObjectType(this.getCurrentObjID());
		final ASSOCIATION linkID = repo.getAssociationByName(currClassID, assocName.toString());

		if (linkID == null) {
			Msg.ShowAssocDoesNotExist(repo.getClassName(currClassID), assocName.toString());
			return false;
		}

		final boolean existsLink = repo.existsLink(linkID, this.getCurrentObjID(), rhs.getCurrentObjID());

		return existsLink;
	}

	public boolean hasNoLink(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs, CharSequence assocName) {
		return !hasLink(rhs, assocName.toString());
	}

	/* --------------------------- Helper Functions --------------------------------- */

	/**
	 * must just call the appropriated method from current state
	 */
	private L0_Var_2_State<OBJECT, CLASS, ASSOCIATION> currentState;

} /* L0_Var */
