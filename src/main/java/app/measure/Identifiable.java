package app.measure;

/**
 * An item with an id and a name, as used by IdListAdapter.
 */
public interface Identifiable {
	/**
	 * Used as the stable list item id, so it must be unique within one list.
	 */
	int getId();

	String getName();
}
