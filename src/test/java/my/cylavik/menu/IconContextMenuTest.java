/*
 * Checks that IconContextMenu's list adapter clears the left icon when it rebinds a recycled row
 * to an item that has none.
 */
package my.cylavik.menu;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import my.cylavik.R;

@RunWith(RobolectricTestRunner.class)
public class IconContextMenuTest {

    /** A row reused for an item without an icon no longer shows the icon of its previous item. */
    @Test
    public void aReusedRowShowsNoIconForAnItemWithout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IconContextMenu menu = new IconContextMenu(activity, 1);
        menu.addItem(activity.getResources(), "Site", R.drawable.our_site, null, 16, 1);
        // Drawable id -1 gives this item no icon.
        menu.addItem(activity.getResources(), "Plain", -1, null, 16, 2);
        AlertDialog dialog = (AlertDialog) menu.createMenu("Menu");
        dialog.show();
        ListAdapter adapter = dialog.getListView().getAdapter();

        TextView row = (TextView) adapter.getView(0, null, null);
        // Passing the first row back as convertView makes the adapter reuse it for the plain item.
        adapter.getView(1, row, null);

        // Index 0 of getCompoundDrawables is the left drawable.
        assertNull(row.getCompoundDrawables()[0]);
    }
}
