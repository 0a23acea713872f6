/*
 * Base for the list adapters here; it holds the items in an ArrayList that its constructors and
 * setItems never leave null.
 */
package org.melneren.dahongren.widgets;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ListAdapter<T> extends BaseAdapter {
	protected ArrayList<T> data;

	public ListAdapter() {
		data = new ArrayList<T>(0);
	}

	public ListAdapter(ArrayList<T> data) {
		this.data = data;
		if (data == null) {
			this.data = new ArrayList<T>(0);
		}
	}

	/**
	 * Keeps the caller's list itself, not a copy. None of these mutators call
	 * notifyDataSetChanged, so callers must call it.
	 */
	public void setItems(ArrayList<T> list) {
		data = (list == null ? new ArrayList<T>(0) : list);
	}

	public void clear() {
		data.clear();
	}

	public void addItem(T item) {
		data.add(item);
	}

	public void addItems(Collection<T> items) {
		data.addAll(items);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
