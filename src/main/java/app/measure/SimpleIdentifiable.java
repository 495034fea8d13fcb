/*
 * Fixed id and name pair implementing Identifiable, for list items that need no backing model.
 */
package app.measure;

public class SimpleIdentifiable implements Identifiable {

	private int itemId;
	private String itemName;

	public SimpleIdentifiable(int itemId, String itemName) {
		this.itemId = itemId;
		this.itemName = itemName;
	}

	@Override
	public int getId() {
		return itemId;
	}

	@Override
	public String getName() {
		return itemName;
	}
}
