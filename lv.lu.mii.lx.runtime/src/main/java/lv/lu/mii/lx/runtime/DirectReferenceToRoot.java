/*
 * Holds one state of an L0_Var_2 reference, which addresses an object by two indexes. The first
 * indexes a class list: the declared class's subclasses, or every class for a void pointer. The
 * second indexes that class's object list in owner.repo. Positions are resolved against the
 * repository on each access, so if the addressed object stops existing the reference reads as null
 * while its indexes stay set. moveNext walks classes in list order and objects in index order,
 * skipping objects that do not exist, and sets outOfBounds when none remain. setFirstToRoot starts
 * that walk, assign and addObj reposition it, and setNull clears every field.
 */
package lv.lu.mii.lx.runtime;

import java.util.ArrayList;
import java.util.List;

// Direct addressing mechanism for an L0_Var_2 variable.
// The referenced object is identified by an index into the list of classes compatible
// with the declared type (subClassesIDs) and an index into the objects of that class.
// outOfBounds indicates that iteration has run past the last object.

public class DirectReferenceToRoot<OBJECT, CLASS, ASSOCIATION> extends L0_Var_2_State<OBJECT, CLASS, ASSOCIATION> {

    // classes compatible with the declared type (or all classes for a void pointer)
    List<CLASS> subClassesIDs;
    /**
     * Index into subClassesIDs for the current object's class. When both indexes are -1 the
     * reference holds no position, and moveNext then scans from the start.
     */
    int currSubClassIDInd;
    /**
     * Position in repo.getObjects for that class. Entries that fail existsObject still count
     * toward this index, because they are only skipped during the scan.
     */
    int currObjInd;
    /**
     * Set when moveNext finds no further existing object. isNull is then true and pointsToBadObj
     * is false, whatever the indexes hold.
     */
    boolean outOfBounds;
    /**
     * Copied from the owner at construction. When true, the class list is all classes and the
     * declared type is not checked in assign or setFirstToRoot.
     */
    boolean isVoidPointer;

    private DirectReferenceToRoot(int currObjInd, int currSubClassIDInd, boolean outOfBounds,
                                  boolean isVoidPointer, List<CLASS> subClassesIDs,
                                  L0_Var_2<OBJECT, CLASS, ASSOCIATION> owner) {
        super(owner);
        this.currObjInd = currObjInd;
        this.currSubClassIDInd = currSubClassIDInd;
        this.outOfBounds = outOfBounds;
        this.isVoidPointer = isVoidPointer;
        this.subClassesIDs = subClassesIDs;
    }

    DirectReferenceToRoot(DirectReferenceToRoot<OBJECT, CLASS, ASSOCIATION> rhs,
                          L0_Var_2<OBJECT, CLASS, ASSOCIATION> owner) {
        // The class list is copied into a new ArrayList, so the two states never share one list. A
        // null list stays null.
        this(rhs.currObjInd, rhs.currSubClassIDInd, rhs.outOfBounds, rhs.isVoidPointer,
                (rhs.subClassesIDs != null) ? new ArrayList<CLASS>(rhs.subClassesIDs) : null,
                owner);
    }

    DirectReferenceToRoot(L0_Var_2<OBJECT, CLASS, ASSOCIATION> owner) {
        // Starts with no class list, so isNull is true until addObj, assign or setFirstToRoot
        // builds one.
        this(0, 0, false, owner.isVoidPointer, null, owner);
    }

    @Override
    void addObj(OBJECT newObj, CLASS newObjClass) {
        // setNull clears the old position before the class list is rebuilt from the repository.
        setNull();
        if (isVoidPointer == false) {
            CLASS clazz = owner.repo.getClassByName(owner.classNameInDecl);
            subClassesIDs = owner.repo.getAllSubClasses(clazz);
        } else {        // we'll use all classes
            subClassesIDs = owner.repo.getAllClasses();
        }

        assert (subClassesIDs != null);
        int subClassPos = getSubClassIndex(newObjClass);
        assert subClassPos != -1;
        assert owner.repo.getObjects(newObjClass) != null && owner.repo.getObjects(newObjClass).size() > 0;
        currSubClassIDInd = subClassPos;
        // The new object is taken to be last in its class's list. For example, with three objects
        // of that class the index becomes 2, and the assert below checks it.
        currObjInd = owner.repo.getObjects(newObjClass).size() - 1;
        assert newObj == owner.repo.getObject(newObjClass, currObjInd);
        outOfBounds = false;
    }

    @Override
    void assign(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs) {
        // The declared class is checked before rhs is examined, so even a null rhs makes this
        // reference null when that class is missing.
        if (isVoidPointer == false) {
            CLASS cl = owner.repo.getClassByName(owner.classNameInDecl);
            if (cl == null) {
                Msg.ShowClassDoesNotExist(owner.classNameInDecl);
                setNull();
                return;
            }
        }
        if (rhs.isNull()) {
            assignNullRhs(rhs);
            assert isNull();
            return;
        }
        // A null reference has no class list, so one is built here before rhs's object is located
        // in it.
        if (subClassesIDs == null) {
            if (isVoidPointer) {
                subClassesIDs = owner.repo.getAllClasses();
            } else {
                CLASS clazz = owner.repo.getClassByName(owner.classNameInDecl);
                subClassesIDs = owner.repo.getAllSubClasses(clazz);
            }
        }
        L0_Var_2.L0_VarKind rhsKind = rhs.getKind();
        switch (rhsKind) {
            // Only the class index is re-mapped, because rhs's class list may order classes
            // differently. The object index is reused as is, since both references index the same
            // per-class repository list.
            case DirRef:
                CLASS rhsCurrObjClass = owner.repo.getObjectType(rhs.getCurrentObjID());
                int currSubClassIDIndTemp = getSubClassIndex(rhsCurrObjClass);
                if (currSubClassIDIndTemp == -1) {      // failed
                    Msg.ShowErrMsg("Assignment Failed.");
                    setNull();
                    return;
                }
                currSubClassIDInd = currSubClassIDIndTemp;
                currObjInd = rhs.getCurrObjIndex();
                outOfBounds = false;
                assert (getCurrObjID() == rhs.getCurrentObjID());
                break;
            // rhs holds no index, so the object's position is found by a linear search over its
            // class's objects.
            case RefByRel:      // now search for the desired object
                OBJECT desiredID = rhs.getCurrentObjID();
                // One-element arrays serve as output parameters for findDesiredIDPosition.
                int[] newSubClInd_arr = new int[]{-1};
                int[] newObjInd_arr = new int[]{-1};
                boolean found = findDesiredIDPosition(desiredID, newSubClInd_arr, newObjInd_arr);
                if (found) {
                    currObjInd = newObjInd_arr[0];
                    currSubClassIDInd = newSubClInd_arr[0];
                    outOfBounds = false;
                    assert getCurrObjID() == rhs.getCurrentObjID();
                } else {
                    Msg.ShowErrMsg("Assignment Failed.");  // no such object available (desiredID)
                    setNull();
                    return;
                }
                break;
            case UnInit:
                setNull();
                break;
            default:
                assert false : "Illegal VarKind";
        }
    }

    /**
     * rhs reads as null here but may still hold a position whose object no longer exists. In that
     * case this reference takes the same dangling position, with the class index re-mapped into
     * its own list. Otherwise it becomes null.
     */
    void assignNullRhs(L0_Var_2<OBJECT, CLASS, ASSOCIATION> rhs) {
        if (rhs.pointsToBadObj() && rhs.getKind() == L0_Var_2.L0_VarKind.DirRef) {
            CLASS rhsCurrSubClass = rhs.directObjAddr.subClassesIDs.get(rhs.directObjAddr.currSubClassIDInd);
            int currSubClassInd_loc = getSubClassIndex(rhsCurrSubClass);
            if (currSubClassInd_loc == -1) // the class of rhs's object is not compatible with this reference
            {
                setNull();
                return;
            }

            // we are of a compatible kind, point to the same non-existent object (currSubClassIDInd, currObjInd & outOfBounds)
            currSubClassIDInd = currSubClassInd_loc;
            currObjInd = rhs.directObjAddr.currObjInd;
            outOfBounds = rhs.directObjAddr.outOfBounds;
        }
        else {
            // rhs either points to a null object or is a null reference
            setNull();
        }
    }

    /**
     * Returns false if the object's class is not in this reference's list, or if the object is not
     * in its class's list. On success it writes the class and object indexes into slot 0 of the
     * arrays.
     */
    boolean findDesiredIDPosition(OBJECT desiredID_prm, int[] currSubClassIDInd_prm, int[] currObjInd_prm) {
        CLASS objType = owner.repo.getObjectType(desiredID_prm);
        int subClassInd = getSubClassIndex(objType);
        if (subClassInd == -1) {
            return false;
        }

        for (int objInd = 0; objInd < owner.repo.getObjects(objType).size(); objInd++) {
            OBJECT objID = owner.repo.getObject(objType, objInd);
            if (objID.equals(desiredID_prm)) {
                currSubClassIDInd_prm[0] = subClassInd;
                currObjInd_prm[0] = objInd;
                return true;
            }
        }
        return false;
    }

    @Override
    OBJECT getCurrObjID() {
        assert isNull() == false;
        return getRawObj();
    }

    /**
     * Scans from the start position, using objStartPos only in the first class and 0 after it, and
     * returns the first position whose object exists. Example: with list [A,B], start (0,2), A
     * having 3 objects whose index 2 fails existsObject, and B's first object existing, the result
     * is (1,0). Both outputs are -1 when nothing is found.
     */
    boolean getFirstLegalObjIndex(List<CLASS> subClassesIDs, int classIndexStartPos, int objStartPos, int[] resultingClassIndex, int[] resultingObjIndex) {
        assert subClassesIDs != null && classIndexStartPos < subClassesIDs.size();
        boolean firstNestedLoopIter = true;
        long subClassCount = subClassesIDs.size();
        for (int classIDInd = classIndexStartPos; classIDInd < subClassCount; classIDInd++) {
            int objPos;
            if (firstNestedLoopIter) {
                objPos = objStartPos;
                firstNestedLoopIter = false;
            } else {
                objPos = 0;
            }
            CLASS currSubClassID = subClassesIDs.get(classIDInd);
            List<OBJECT> objects = owner.repo.getObjects(currSubClassID);
            long objCount = objects != null ? objects.size() : -1;
            // A null object list ends the whole scan, not only the scan of that class.
            if (objects == null) {
                break;
            }

            for (; objPos < objCount; objPos++) {
                OBJECT referObj = objects.get(objPos);
                boolean objExists = owner.repo.existsObject(referObj);
                // deleted objects are skipped
                if (objExists) {
                    resultingClassIndex[0] = classIDInd;
                    resultingObjIndex[0] = objPos;
                    return true;
                }
            }
        }
        resultingClassIndex[0] = -1;
        resultingObjIndex[0] = -1;
        return false;
    }

    @Override
    OBJECT getRawObj() {
        // the object at the current position is not necessarily an existing object
        boolean canGetID = (subClassesIDs != null
                && currSubClassIDInd >= 0 && currSubClassIDInd < subClassesIDs.size()
                && currObjInd >= 0);

        if (canGetID) {
            CLASS currSubClass_loc = subClassesIDs.get(currSubClassIDInd);
            OBJECT currObj = owner.repo.getObject(currSubClass_loc, currObjInd);
            return currObj;
        } else {
            return null;
        }
    }

    /**
     * indexOf matches by equals. The result is -1 when the class is absent or the list is null.
     */
    int getSubClassIndex(CLASS subClassID) {
        if (subClassesIDs != null) {
            return subClassesIDs.indexOf(subClassID);
        }

        return -1;
    }

    @Override
    boolean isNull() {
        if (outOfBounds) {
            return true;
        }
        boolean indexesOk = subClassesIDs != null
                && currSubClassIDInd < subClassesIDs.size()
                && currSubClassIDInd != -1 && currObjInd != -1;

        if (indexesOk == false) {
            return true;
        }
        // referencedObj is bad if it does not exist.
        OBJECT referencedObj = owner.repo.getObject(subClassesIDs.get(currSubClassIDInd), currObjInd);
        boolean referencedObjExists = owner.repo.existsObject(referencedObj);
        return !referencedObjExists;
    }

    @Override
    boolean moveNext() {
        assert subClassesIDs != null;
        if (subClassesIDs == null) {
            return false;
        }

        boolean succeed_LOC;
        int[] subClassInd_LOC_arr = new int[]{-1};
        int[] objInd_LOC_arr = new int[]{-1};
        if (currSubClassIDInd == -1 && currObjInd == -1) {
            succeed_LOC = getFirstLegalObjIndex(subClassesIDs, 0, 0, subClassInd_LOC_arr, objInd_LOC_arr);

        } else {
            succeed_LOC = getFirstLegalObjIndex(subClassesIDs, currSubClassIDInd, currObjInd + 1, subClassInd_LOC_arr, objInd_LOC_arr);
        }

        if (succeed_LOC) {
            currSubClassIDInd = subClassInd_LOC_arr[0];
            currObjInd = objInd_LOC_arr[0];
            outOfBounds = false;
        } else {
            outOfBounds = true;
        }

        return succeed_LOC;
    }

    @Override
    boolean pointsToBadObj() {
        if (outOfBounds) {
            return false;
        }

        if (currObjInd != -1 && currSubClassIDInd != -1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    boolean setFirstToRoot(String className) throws L0_Var_2_Exception {
        CLASS cl = owner.repo.getClassByName(className);
        if (cl == null) {
            Msg.ShowClassDoesNotExist(className);
            setNull();
            return false;
        }

        setNull();
        if (isVoidPointer == false) {
            CLASS clInDecl = owner.repo.getClassByName(owner.classNameInDecl);
            boolean isSubClass = owner.repo.isSuperClassOf(clInDecl, cl);
            isSubClass = isSubClass || (cl == clInDecl);
            if (isSubClass == false) {
                String msg = "Incompatible types in setFirstToRoot\n"
                        + "declared type : " + '\"' + owner.classNameInDecl + '\"' + '\n'
                        + "class requested in setFirstToRoot : " + '\"' + className + '\"' + '.';
                throw new L0_Var_2_Exception(msg);
            }
        }

        CLASS clazz = owner.repo.getClassByName(className);
        subClassesIDs = owner.repo.getAllSubClasses(clazz);
        assert subClassesIDs != null;
        return moveNext();
    }

    @Override
    void setNull() {
        subClassesIDs = null;
        currSubClassIDInd = -1;
        currObjInd = -1;
        outOfBounds = false;
    }
}
