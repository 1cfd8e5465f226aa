package lv.lu.mii.lx.repository.emfImpl;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;

/**
 * Package registry of a metamodel: its own packages are registered here, any other namespace URI
 * is looked up in the registry given to the constructor.
 */
public class LxPackageRegistry extends EPackageRegistryImpl {

	private static final long serialVersionUID = 1L;

	public LxPackageRegistry(EPackage.Registry delegateRegistry) {
		super(delegateRegistry);
	}

	/**
	 * Registers the package under the location it was loaded from.
	 */
	public void registerSimplePackage(String location, EPackage ePackage) {
		// The location is the key, so a lookup by that location finds this package before the
		// delegate registry is asked.
		put(location, ePackage);
	}
}
