package lv.lu.mii.lx.runtime;

import java.util.List;

//-------------------------------------------------------------------------------
//	Reference by relation variable type:
//  - refer to objects using <start object> <association> internalLX
//-------------------------------------------------------------------------------

public class ReferenceByRelation<OBJECT, CLASS, ASSOCIATION> extends L0_Var_2_State<OBJECT, CLASS, ASSOCIATION> {
	/**
	 * A new state starts as NULL, so isNull() holds until setFirstFrom or assign positions it.
	 */
	ReferenceByRelation(L0_Var_2<OBJECT, CLASS, ASSOCIATION> owner) {
		super(owner);
		setNull();
	}
	
	ReferenceByRelation(ReferenceByRelation<OBJECT, CLASS, ASSOCIATION> rhs, L0_Var_2<OBJECT, CLASS, ASSOCIATION> owner) {
		super(owner);
		currObjInd = rhs.currObjInd;
		// The partner list is shared by reference, not copied, so both states index the same list
		// object.
		currPartnersList = rhs.currPartnersList;
		startObj = rhs.startObj;
		assocID = rhs.assocID;
		outOfBounds = rhs.outOfBounds;
	}
	
	//-------------------------------------------------------------------------------
	//	Internal state:
	//  - currObjInd - index of current object
	//  - currPartnersList - list of currently accessed partners
	//  - startObj - relation dependent part start object
	//  - assocID - association by which objects are referenced
	//  - outOfBounds - signifies whether the variable is outside allowed index range
	//-------------------------------------------------------------------------------
	
	int currObjInd;
	List<OBJECT> currPartnersList;
	OBJECT startObj;
	ASSOCIATION assocID;
	boolean outOfBounds;
	
	//-------------------------------------------------------------------------------
	//	State machine specific variable functions
	//-------------------------------------------------------------------------------
	
	// Pre:	 variable is not NULL.
	// Post: Returns raw object.
	OBJECT getCurrObjID() {
		assert(!isNull());
		return getRawObj();
	}
	
	// Pre:
	// Post: Returns raw object at the current index, or null if the index is outside the partner list.
	OBJECT getRawObj() {
		// The index is only bounds-checked here; the object may no longer exist or be linked,
		// unlike in isNull().
		boolean canGetID = ((currPartnersList != null) && (currObjInd >= 0) && (currObjInd < currPartnersList.size()));
		if(canGetID) return currPartnersList.get(currObjInd);
		return null;
	}
	
	// Pre:
	// Post: 'true' iff the association exists and a valid partner could be found;
	//		 variable is set to first valid element of the partner relation;
	//		 if the association does not exist, an error is shown and variable is set to NULL
	boolean setFirstFrom(OBJECT startObjID, String assocName) {
		startObj = startObjID;
		
		CLASS startObjClass = owner.repo.getObjectType(startObj);
		assocID = owner.repo.getAssociationByName(startObjClass, assocName);
		
		boolean assocExists = (assocID != null);
		if(!assocExists) {
			Msg.ShowAssocDoesNotExist(owner.repo.getClassName(startObjClass), assocName);
			setNull();
			return false;
		}
		
		currPartnersList = owner.repo.getPartners(assocID, startObj);
		assert(currPartnersList != null);
		
		// Starting at -1 makes moveNext() scan from index 0, so the first legal partner is chosen.
		currObjInd = -1;		
		outOfBounds = false;
		
		return moveNext();
	}
	
	// Pre:
	// Post: variable is NULL
	void setNull() {
		currObjInd = -1;
		currPartnersList = null;
		startObj = null;
		assocID = null;
		outOfBounds = false;
	}
	
	// Pre:
	// Post: 'true' iff varialbe points to invalid object
	boolean isNull() {
		// Out of bounds counts as NULL even though index and list still hold the last position.
		if(outOfBounds) return true;
		
		// Check if variable state is valid
		boolean preSatisfied = ((currPartnersList != null) && (currObjInd != -1) &&
				(currObjInd < currPartnersList.size()) && owner.repo.existsObject(startObj));
		// The partner list is read once in setFirstFrom, so the start object, the entry and its
		// link are checked again on every call.
		if(!preSatisfied) return true;
		
		// Check if object exists and is in a relation
		OBJECT currObj = currPartnersList.get(currObjInd);
		boolean referLinkExists = owner.repo.existsObject(currObj) && owner.repo.existsLink(assocID, startObj, currObj);
		if(!referLinkExists) return true;
		
		return false;
	}
	
	// Pre:
	// Post: Returns index (>= parameter) of the next legal obj ID which must be in a link.
	//		 If no legal objects exist, then returns -1.
	int getFirstLegalObjIndex(int startIndex) {
		// Deleted partners and removed links are skipped rather than dropped from the list, so
		// indices stay stable.
		boolean pre = ((currPartnersList != null) && (startIndex < currPartnersList.size()) && owner.repo.existsObject(startObj));
		if(!pre) return -1;
		
		int elemCount = currPartnersList.size();
		for(int i = startIndex; i < elemCount; i++) {
			OBJECT rhsObj = currPartnersList.get(i);
			boolean legal = owner.repo.existsObject(rhsObj) && owner.repo.existsLink(assocID, startObj, rhsObj);
			if(legal) return i;
		}
		return -1;
	}
	
	// Pre:
	// Post: 'true' iff next valid value could be assigned;
	//       'false' iff currently is already at last value or is not bound to relation partners;
	//		 -- variable enters out of bounds state	
	boolean moveNext() {
		// currObjInd is -1 when NULL or freshly set, so the scan starts at 0; on failure the index
		// is left unchanged.
		int objInd = getFirstLegalObjIndex(currObjInd + 1);
		
		if(objInd != -1) { currObjInd = objInd; outOfBounds = false; return true; }
		
		// Moving past the last legal partner keeps the index but makes the variable NULL through
		// outOfBounds.
		outOfBounds = true;
		return false;
	}

	// Pre:
	// Post: Assigns if possible; if rhs is NULL, is uninitialized, or its object
	//		 is not among the partners, then var is set to NULL
	void assign(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs) throws L0_Var_2_Exception {
		
		// Handle null case
		if(rhs.isNull()) { setNull(); assert(isNull()); return; }
		
		L0_Var_2.L0_VarKind rhsKind = rhs.getKind();
		switch(rhsKind) {
		case DirRef:
		case RefByRel:
			OBJECT desiredID = rhs.getCurrentObjID();
			
			// Only an object already in this variable's partner list can be assigned; indexOf
			// matches with equals. A variable set to NULL has no partner list.
			int objIndTemp = currPartnersList == null ? -1 : currPartnersList.indexOf(desiredID);
			boolean found = objIndTemp != -1;
			if(!found) {
				Msg.ShowErrMsg("Assignment Failed.");
				setNull();
				return;
			}
			
			currObjInd = objIndTemp;
			outOfBounds = false;
			// This compares references, not equals, so it holds only if the list keeps the same
			// instance.
			assert(getCurrObjID() == rhs.getCurrentObjID());
			break;
		case UnInit:
			setNull();
			break;
		default:
			throw new L0_Var_2_Exception("Illegal var kind.");
		}
	}
	
	// Pre: rhs is Null
	// Post: If possible uses internal indirect reference to synchronize variable with a
	//		 desired internalLX; Otherwise sets variable to NULL
	void assignNullRhs(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs) {
		assert(rhs.isNull());
		
		// try to use indirect addr to synchronize
		if(rhs.pointsToBadObj()) {
			if(rhs.getKind() == L0_Var_2.L0_VarKind.RefByRel) {
				// Start object and association are compared by reference; only then does the rhs
				// index refer to a matching partner list.
				boolean canSynchronize = (startObj == rhs.indirectObjAddr.startObj) && (assocID == rhs.indirectObjAddr.assocID);
				if(canSynchronize) {
					// Only the position is taken over; this variable keeps its own partner list.
					currObjInd = rhs.indirectObjAddr.currObjInd;
					outOfBounds = rhs.indirectObjAddr.outOfBounds;
					return;
				}
			}
		}
		
		// if sync failed, just nullify the state
		setNull();		
	}
	
	// Pre:
	// Post: 'true' iff variable is not out of bounds and its index, start object
	//		 and association are all set
	boolean pointsToBadObj() {
		if(outOfBounds) return false;
		boolean badState = ((currObjInd == -1) || (startObj == null) || (assocID == null));
		// Returns true for a variable that is fully positioned but, when NULL, only because its
		// object or link has gone.
		if(!badState) return true;
		return false;
	}
}
