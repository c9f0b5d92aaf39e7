/*
 * Fills a list with one crop_selector row per CropOption, showing its icon and title. Rows handed
 * back by the list are reused instead of being inflated again.
 */
package my.cylavik.cropimage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import my.cylavik.R;

/**
 * Rows of the crop app chooser: each app's icon and name.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {
	private final LayoutInflater mInflater;

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		super(context, R.layout.crop_selector, options);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means there is no row to reuse, so one is inflated; passing false
		// leaves attaching it to the list.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.crop_selector, parent, false);
		}
		CropOption item = getItem(position);
		((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);
		return convertView;
	}
}
