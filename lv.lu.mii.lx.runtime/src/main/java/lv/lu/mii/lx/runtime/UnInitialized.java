package lv.lu.mii.lx.runtime;

/* State of a L0_Var_2 that points nowhere; every operation takes the base class's default. */
public class UnInitialized<OBJECT, CLASS, ASSOCIATION> extends L0_Var_2_State<OBJECT, CLASS, ASSOCIATION> {

	UnInitialized(L0_Var_2<OBJECT, CLASS, ASSOCIATION> owner) {
		super(owner);
	}

	/**
	 * This state has no fields, so rhs contributes nothing except its type.
	 */
	UnInitialized(UnInitialized<OBJECT, CLASS, ASSOCIATION> rhs, L0_Var_2<OBJECT, CLASS, ASSOCIATION> owner) {
		super(owner);
	}
}
