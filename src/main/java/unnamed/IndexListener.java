package unnamed;

public interface IndexListener {
	/**
	 * Called with the chosen index x when a selection is made.
	 */
	void onSelect(int x);
}
