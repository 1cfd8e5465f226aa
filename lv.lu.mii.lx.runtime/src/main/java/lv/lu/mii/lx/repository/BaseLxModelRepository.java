package lv.lu.mii.lx.repository;

/**
 * The session part of ILxModelRepository. Each new session gets a new ID, so variables set in an
 * earlier session read as null.
 */
public abstract class BaseLxModelRepository<OBJECT, CLASS, ASSOCIATION> implements
		ILxModelRepository<OBJECT, CLASS, ASSOCIATION> {

	private long currSessionID = 0;

	public void openRepository() {
		startSession();
	}

	public void closeRepository() {
		endSession();
	}

	public void startSession() {
		currSessionID++;
	}

	/**
	 * Ending a session also advances the ID, so values stamped in the ended session stop matching
	 * even before the next session starts.
	 */
	public void endSession() {
		currSessionID++;
	}

	public long getCurrSessionID() {
		return currSessionID;
	}
}
