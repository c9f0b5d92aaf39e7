package my.cylavik.cropimage;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * This is a crop option in the crop intent chooser.
 */
public class CropOption {
    /**
     * The main title.
     */
    public CharSequence title;
    /**
     * The icon used in the Crop Intent Chooser.
     */
    public Drawable icon;
    /**
     * On Click, fires this intent.
     */
    public Intent appIntent;
}
