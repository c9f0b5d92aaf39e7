package my.cylavik.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One header row with the title. The row is disabled, so a tap on it is never taken for a list
 * entry.
 */
public class CategoryAdapter extends BaseAdapter {
	private final Context context;
	private final String title;

	public CategoryAdapter(Context context, String title) {
		this.context = context;
		this.title = title;
	}

	public int getCount() {
		return 1;
	}

	public String getItem(int position) {
		return title;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView header = (convertView instanceof TextView) ? (TextView) convertView
				: new TextView(context, null, android.R.attr.listSeparatorTextViewStyle);
		header.setText(title);
		return header;
	}
}
