package unnamed;

public interface IndexListener {
	/**
	 * Called with the chosen index when a selection is made.
	 */
	void onSelect(int index);
}
