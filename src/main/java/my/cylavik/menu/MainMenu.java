/*
 * Holds the drawer entries in a static list built from two parallel resource arrays, labels and
 * icons. LoadModel must run before GetbyId, which searches linearly and returns null when no Id
 * matches.
 */
package my.cylavik.menu;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;

import my.cylavik.R;

public class MainMenu {

    public static ArrayList<MenuItems> Items;

    public static void LoadModel(Context context) {
        Items = new ArrayList<MenuItems>();
        String[] Lables = context.getResources().getStringArray(R.array.drawer_array);
        TypedArray imgs = context.getResources().obtainTypedArray(R.array.menuImgs);
        for (int i = 0; i < Lables.length; i++) {
            // Ids are 1-based, so label index 0 becomes Id 1; a missing icon entry gives -1.
            MenuItems item = new MenuItems(i + 1, imgs.getResourceId(i, -1), Lables[i]);
            Items.add(item);
        }
        imgs.recycle();
    }

    public static MenuItems GetbyId(int Id) {
        for (MenuItems item : Items) {
            if (item.Id == Id) {
                return item;
            }
        }
        return null;
    }
}
