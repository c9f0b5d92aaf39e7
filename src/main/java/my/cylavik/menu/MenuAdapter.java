package my.cylavik.menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import my.cylavik.R;

/**
 * The drawer rows: each id names a MainMenu item (MainMenu.LoadModel must have run), shown with
 * its icon and its name.
 */
public class MenuAdapter extends ArrayAdapter<String> {

    private final Activity context;

    public MenuAdapter(Activity context, String[] ids) {
        super(context, R.layout.menu_row, ids);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(R.layout.menu_row, parent, false);
        }
        ImageView icon = (ImageView) row.findViewById(R.id.menu_icon);
        TextView name = (TextView) row.findViewById(R.id.menu_name);

        MenuItems item = MainMenu.GetbyId(Integer.parseInt(getItem(position)));
        name.setText(item.Name);
        // An item without an icon resource has IconFile -1
        if (item.IconFile != -1) {
            icon.setImageResource(item.IconFile);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
        return row;
    }
}
