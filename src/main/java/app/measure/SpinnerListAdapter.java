/*
 * Subclasses name each item, and this class handles the header offset and builds the row views.
 * Every position passes through getHeaderCount: with a header and items A and B, the count is 3,
 * position 0 shows an empty row, and position 2 is B.
 */
package app.measure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A spinner adapter over a list, each row showing getItemName. With a header, position 0 is an
 * empty row that stands for no item.
 */
public abstract class SpinnerListAdapter<T> extends BaseAdapter {
	protected final Context context;
	protected final boolean hasHeader;
	protected final List<T> items;
	private int itemLayout;
	private final int dropdownLayout;

	public SpinnerListAdapter(Context context, boolean hasHeader, List<T> items) {
		this(context, hasHeader, items, android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item);
	}

	public SpinnerListAdapter(Context context, boolean hasHeader, List<T> items, int itemLayout, int dropdownLayout) {
		this.context = context;
		this.hasHeader = hasHeader;
		// The caller's list is kept, not copied, so changes to it show after notifyDataSetChanged.
		this.items = items;
		this.itemLayout = itemLayout;
		this.dropdownLayout = dropdownLayout;
	}

	protected abstract String getItemName(T item);

	/**
	 * Only rows inflated afterwards use the new layout, and recycled rows keep the one they were
	 * made with.
	 */
	public void setItemLayout(int itemLayout) {
		this.itemLayout = itemLayout;
	}

	public int getHeaderCount() {
		return hasHeader ? 1 : 0;
	}

	@Override
	public int getCount() {
		return items.size() + getHeaderCount();
	}

	/** Null for the header. */
	@Override
	public T getItem(int position) {
		return position < getHeaderCount() ? null : items.get(position - getHeaderCount());
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so with a header the header has id 0 and the first item has id 1.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, itemLayout);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, dropdownLayout);
	}

	private View bind(int position, View view, ViewGroup parent, int layout) {
		// The row's root must be a TextView, and a null item in the list shows empty like the
		// header.
		if (view == null) view = LayoutInflater.from(context).inflate(layout, parent, false);
		T item = getItem(position);
		((TextView) view).setText(item == null ? "" : getItemName(item));
		return view;
	}
}
