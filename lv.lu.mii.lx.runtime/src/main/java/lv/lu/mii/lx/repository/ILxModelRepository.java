/*
 * Declares the repository contract that generated transformation code runs against. It is generic
 * over the repository's own handles for objects, classes and associations. It covers repository
 * and session lifecycle, per-class object lists that are read by index, links through
 * associations, attributes looked up by name, and type-system queries.
 */
package lv.lu.mii.lx.repository;

import java.io.IOException;
import java.util.List;

import lv.lu.mii.lx.runtime.ExpandOnlyList;

public interface ILxModelRepository<OBJECT, CLASS, ASSOCIATION> {
    void openRepository();

    void closeRepository();

    void save() throws IOException;

    void startSession();
    void endSession();
    long getCurrSessionID();

    // Object
    OBJECT createObject(CLASS clazz);
    void deleteObject(OBJECT object);
    boolean existsObject(OBJECT object);
    CLASS getObjectType(OBJECT object);

    List<OBJECT> getObjects(CLASS clazz);
    /**
     * DirectReferenceToRoot reads objects by class and index through this method and getObjects,
     * and calls existsObject on the result to skip entries that no longer exist.
     */
    OBJECT getObject(CLASS clazz, int i);
    int getObjectCount(CLASS clazz);

    // Link
    void createLink(ASSOCIATION assoc, OBJECT object1, OBJECT object2);
    void deleteLink(ASSOCIATION assoc, OBJECT object1, OBJECT object2);
    boolean existsLink(ASSOCIATION assoc, OBJECT object1, OBJECT object2);
    void createLinkAfter(ASSOCIATION assoc, OBJECT object1, OBJECT object2, OBJECT objectPrecedingElementOrNullToAddToStart);
    ExpandOnlyList<OBJECT> getPartners(ASSOCIATION assoc, OBJECT object);

    // Attribute
    void setAttributeValue(OBJECT object, String attrName, Object attrValue) throws NoSuchFieldException;
    Object getAttributeValue(OBJECT object, String attrName) throws NoSuchFieldException;

    // Type system
    CLASS getClassByName(String className);
    boolean isSuperClassOf(CLASS superClass, CLASS subClass);
    /**
     * DirectReferenceToRoot relies on the result including superClass itself, since it asserts
     * that an object of the declared class is found in this list.
     */
    List<CLASS> getAllSubClasses(CLASS superClass);
    List<CLASS> getAllClasses();

    // Type system dialect specifics
    String getClassName(CLASS clazz);
    ASSOCIATION getAssociationByName(CLASS clazz, String associationName);
    boolean assocExists(ASSOCIATION assoc);
    String getAssocName(ASSOCIATION assoc);
    ASSOCIATION getInverseAssociation(ASSOCIATION association);
}
