/*
 * Checked exception raised by L0_Var_2, carrying either a message or a wrapped cause.
 */
package lv.lu.mii.lx.runtime;

/**
 * Exception raised by {@link L0_Var_2}.
 */
public class L0_Var_2_Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public L0_Var_2_Exception(String string) {
		super(string);
	}

	public L0_Var_2_Exception(Exception cause) {
		super(cause);
	}
}
