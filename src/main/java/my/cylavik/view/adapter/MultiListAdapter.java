/*
 * Joins several child ListAdapters, in list order, into one list. Each method maps an outer
 * position to a child by subtracting earlier children's counts. View types are offset by earlier
 * children's type counts. Children are added through the live list that getListAdapters returns.
 */
package my.cylavik.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MultiListAdapter extends BaseAdapter {

	private final List<ListAdapter> listAdapters = new ArrayList<ListAdapter>();

	public List<ListAdapter> getListAdapters() {
		return listAdapters;
	}

	public int getCount() {
		int count = 0;
		for (ListAdapter adapter : listAdapters)
			count += adapter.getCount();
		return count;
	}

	public Object getItem(int position) {
		int curEnd = 0;
		for (ListAdapter adapter : listAdapters) {
			// With child counts 3 and 5, position 4 skips the first child and becomes index 1 in
			// the second.
			int cur = position - curEnd;
			if (cur < adapter.getCount())
				return adapter.getItem(cur);
			curEnd += adapter.getCount();
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int curEnd = 0;
		for (ListAdapter adapter : listAdapters) {
			int cur = position - curEnd;
			if (cur < adapter.getCount())
				return adapter.getView(cur, convertView, parent);
			curEnd += adapter.getCount();
		}
		return null;
	}

	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter adapter : listAdapters)
			count += adapter.getViewTypeCount();
		// At least one view type is reported even when there are no children.
		return (count == 0) ? 1 : count;
	}

	@Override
	public int getItemViewType(int position) {
		int viewCurEnd = 0, curEnd = 0;
		for (ListAdapter adapter : listAdapters) {
			int cur = position - curEnd;
			if (cur < adapter.getCount()) {
				// If the first child has 2 view types, type 0 of the second child becomes 2.
				return viewCurEnd + adapter.getItemViewType(cur);
			}
			curEnd += adapter.getCount();
			viewCurEnd += adapter.getViewTypeCount();
		}
		// Positions past the total count give -1 here, null in getItem and getView, and false in
		// isEnabled.
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		int curEnd = 0;
		for (ListAdapter adapter : listAdapters) {
			int cur = position - curEnd;
			if (cur < adapter.getCount()) {
				return adapter.isEnabled(cur);
			}
			curEnd += adapter.getCount();
		}
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
}
