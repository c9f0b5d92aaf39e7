/*
 * Builds a list dialog whose rows show text, an optional left icon and a per-row font asset and
 * text size. Callers add items through the addItem overloads, optionally set a listener, then call
 * createMenu. The inner adapter keeps items in insertion order and renders each as a TextView.
 * When a row is tapped, its actionTag rather than its position is handed to the listener, and this
 * instance also receives the dialog's cancel and dismiss events.
 */
package my.cylavik.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    /**
     * Minimum row height, passed to setMinHeight as pixels without the dp conversion used for the
     * padding.
     */
    private static final int LIST_PREFERED_HEIGHT = 65;

    private IconMenuAdapter menuAdapter = null;
    private Activity parentActivity = null;
    private IconContextMenuOnClickListener clickHandler = null;

    public IconContextMenu(Activity parent, int id) {
        this.parentActivity = parent;
        menuAdapter = new IconMenuAdapter(parentActivity);
    }

    /**
     * Pass -1 as imageID for a text-only row and null typefont for the default typeface.
     */
    public void addItem(Resources res, CharSequence title, int imageID, String typefont, int size, int actionTag) {
        menuAdapter.addItem(new IconContextMenuItem(res, title, imageID, typefont, size, actionTag));
    }

    /**
     * Same as the other overload, but the title is looked up from a string resource when the item
     * is added.
     */
    public void addItem(Resources res, int titleID, int imageID, String typefont, int size, int actionTag) {
        menuAdapter.addItem(new IconContextMenuItem(res, titleID, imageID, typefont, size, actionTag));
    }

    public void setOnClickListener(IconContextMenuOnClickListener listener) {
        clickHandler = listener;
    }

    /**
     * Every call builds a new dialog over the same adapter, so each dialog made shows the same
     * item list.
     */
    public Dialog createMenu(String menuTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(menuTitle);

        builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The clicked position indexes the adapter in insertion order; for example, the
                // third item added sits at position 2 and sends its own actionTag.
                IconContextMenuItem menuItem = (IconContextMenuItem) menuAdapter.getItem(item);
                if (clickHandler != null)
                    clickHandler.onClick(menuItem.actionTag);
            }
        });
        builder.setInverseBackgroundForced(true);

        AlertDialog dlg = builder.create();
        // Registering this instance routes cancel to onCancel, which dismisses the dialog.
        dlg.setOnCancelListener(this);
        dlg.setOnDismissListener(this);

        return dlg;
    }

    /**
     * Cancelling, for example with the back key, dismisses the dialog explicitly.
     */
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    public void onDismiss(DialogInterface dialog) {
    }

    protected class IconContextMenuItem {
        public final CharSequence text;
        public final int actionTag;
        public final Drawable image;
        public final String typefont;
        public final int size;

        public IconContextMenuItem(Resources res, int textID, int imageID, String TF, int S, int tag) {
            typefont = TF;
            size = S;
            text = res.getString(textID);
            // An imageID of -1 leaves image null, so the row is drawn as text only.
            image = imageID != -1 ? res.getDrawable(imageID) : null;
            actionTag = tag;
        }

        public IconContextMenuItem(Resources res, CharSequence title, int imageID, String TF, int S, int tag) {
            typefont = TF;
            size = S;
            text = title;
            image = imageID != -1 ? res.getDrawable(imageID) : null;
            actionTag = tag;
        }
    }

    protected class IconMenuAdapter extends BaseAdapter {
        private Context context = null;
        /**
         * List order defines row positions, and duplicate items are kept.
         */
        private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();

        public IconMenuAdapter(Context cntx) {
            context = cntx;
        }

        public void addItem(IconContextMenuItem it) {
            mItems.add(it);
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * The row id is the caller's actionTag, so items sharing a tag report the same id.
         */
        public long getItemId(int position) {
            IconContextMenuItem item = (IconContextMenuItem) getItem(position);
            return item.actionTag;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // The preference is read on every row bind, so a theme change shows on the next bind
            // without rebuilding the menu.
            boolean dark_theme = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false);
            IconContextMenuItem item = (IconContextMenuItem) getItem(position);
            Resources res = parentActivity.getResources();
            // Layout, padding and base appearance are set only on a freshly created view; a
            // recycled view keeps them from its first setup.
            if (convertView == null) {
                TextView textView = new TextView(context);
                convertView = textView;
                textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Horizontal padding is 15dp converted to pixels, about 30 px at density 2.0,
                // while the vertical 4 is in raw pixels.
                textView.setPadding((int) toPixel(res, 15), 4, (int) toPixel(res, 15), 4);
                textView.setGravity(Gravity.CENTER_VERTICAL);

                Resources.Theme theme = context.getTheme();
                TypedValue tv = new TypedValue();
                // The theme's large inverse text appearance is applied only if the attribute
                // resolves; colour and size are then overridden per item below.
                if (theme.resolveAttribute(android.R.attr.textAppearanceLargeInverse, tv, true)) {
                    textView.setTextAppearance(context, tv.resourceId);
                }

                textView.setMinHeight(LIST_PREFERED_HEIGHT);
                textView.setCompoundDrawablePadding((int) toPixel(res, 14));
            }

            // Font, size, colour, text and icon are set on every bind so that a recycled view does
            // not keep the previous row's values.
            TextView textView = (TextView) convertView;

            // Set font
            if (item.typefont == null)
                textView.setTypeface(Typeface.DEFAULT);
            else
                textView.setTypeface(Typeface.createFromAsset(context.getAssets(), item.typefont));

            // Set font size
            textView.setTextSize(item.size);

            // Set font color
            if (dark_theme) {
                textView.setTextColor(Color.LTGRAY);
            } else {
                textView.setTextColor(Color.BLACK);
            }

            // Storing the item as the tag lets code holding the row view get back to its item.
            textView.setTag(item);
            textView.setText(item.text);
            // A null image clears any icon left on a recycled view; a non-null one is drawn at its
            // intrinsic size.
            textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);

            return textView;
        }

        /**
         * Converts dp to pixels with the display density; for example, 14dp at density 1.5 gives
         * 21.0.
         */
        private float toPixel(Resources res, int dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
        }
    }

    /**
     * Receives the tapped item's actionTag, not its list position.
     */
    public interface IconContextMenuOnClickListener {
        void onClick(int menuId);
    }
}
