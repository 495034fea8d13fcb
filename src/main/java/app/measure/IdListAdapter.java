package app.measure;

import android.content.Context;

import java.util.List;

/*
 * This is used to help get proper IDs from list positions,
 * as by default list IDs are just positions, which is not
 * useful when data is ordered differently.
 */
public class IdListAdapter<T extends Identifiable> extends SpinnerListAdapter<T> {


	public IdListAdapter(Context context, boolean hasHeader, List<T> items) {
		super(context, hasHeader, items);
	}

	public IdListAdapter(Context context, boolean hasHeader, List<T> items, int first, int second) {
		super(context, hasHeader, items, first, second);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		// The header row gets -1.
		if (hasHeader && position == 0) { //never reused, can be anything
			return -1;
		}
		Identifiable item = getItem(position);
		return item.getId();
	}

	protected long getDataId(T i){
		return i.getId();
	}

	@Override
	protected String getItemName(T item) {
		return item.getName();
	}

	/**
	 * Returns the adapter position including the header offset. Throws when no item has the id.
	 */
	public int getPositionForId(int id) {
		if (hasStableIds()) { //if this is false, then ids = position
			if (hasHeader && id == -1) { //-1 could be an inexisting item, but it's a weird id to use anyway
				return 0; //header is only item with this id
			}
			for (int i = 0; i < items.size(); i++) {
				T item = items.get(i);
				// Goes through getDataId so subclasses can change which id is compared.
				if (getDataId(item) == id) {
					return i + getHeaderCount();
				}
			}
			throw new IllegalArgumentException("Id " + id + " does not exist");
		} else {
			if (id >= getCount()) {
				throw new IllegalArgumentException("Trying to retrieve element " + id + ", but there are only " + getCount() + " items");
			}
			return id;
		}
	}

	/**
	 * Null, the header's -1, and an unknown id all map to position 0.
	 */
	public int getPositionForNullableId(Integer id) {
		if (hasStableIds()) { //if this is false, then ids = position
			if (id == null || (hasHeader && id == -1)) { //-1 could be an inexisting item, but it's a weird id to use anyway
				return 0; //header is only item with this id
			}
			for (int index = 0; index < items.size(); index++) {
				T item = items.get(index);
				if (getDataId(item) == id) {
					return index + getHeaderCount();
				}
			}
			return 0;
		} else {
			if (id >= getCount()) {
				throw new IllegalArgumentException("Trying to retrieve element " + id + ", but there are only " + getCount() + " items");
			}
			return id;
		}
	}
}
