/*
 * Static helpers report runtime problems: plain messages go only to standard output, while errors
 * go to both the Logger and standard output.
 */
package lv.lu.mii.lx.runtime;

import lv.lu.mii.lx.runtime.stdLib.Logger;

@SuppressWarnings("nls")
public class Msg {
	static void ShowMessage(String s) {
		System.out.println(s);
	}

	/**
	 * The Logger copy gets a " !!! " prefix between new lines, and the console copy is flushed.
	 */
	static void ShowErrMsg(String msg) {
		Logger.inst().newLine();
		Logger.inst().wrtStr(" !!! " + msg);
		Logger.inst().newLine();
		System.out.println(msg);
		System.out.flush();
	}

	static void ShowClassDoesNotExist(String className) {
		ShowErrMsg(" Class " + className + " does not exist.");
	}

	static void ShowAssocDoesNotExist(String className, String assocName) {
		ShowErrMsg("Association " + className + " " + assocName + " does not exist.");
	}

};
