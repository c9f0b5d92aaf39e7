/*
 * Counts app starts in the private "apprater" preferences and, from the fifth counted start, shows
 * a rating dialog that cannot be cancelled, built from the texts and star colour given through the
 * chained setters. Those setters must run before showAfter, because show reads the fields. One or
 * more stars plus the positive button disables asking and opens the store page for four stars or
 * more, or else an e-mail chooser. Zero stars or the negative button resets the count, so the
 * dialog returns five starts later. The neutral button only disables it.
 */
package my.cylavik.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import my.cylavik.Constants;
import my.cylavik.R;

/**
 * Asks for a rating once the app was started often enough. Four or five stars open the app's
 * store page, fewer open an e-mail to the given address; "never" stops the question for good and
 * the negative button asks again after the same number of starts.
 */
public class FiveStarsDialog implements DialogInterface.OnClickListener {

    /** The rater's preferences, where Main also reads the time of the first start */
    private static final String PREFS = "apprater";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_DISABLED = "disabled";
    /** Starts of the main screen before the question is shown */
    static final int LAUNCHES_BEFORE_ASK = 5;
    /** Ratings from this value up go to the store */
    static final int UPPER_BOUND = 4;

    private final Context context;
    private final String supportEmail;
    private final SharedPreferences prefs;
    private String rateText;
    /**
     * 0 means the rating bar keeps its default tint, as show checks.
     */
    private int starColor;
    private String positiveButtonText;
    private String negativeButtonText;
    private String neverButtonText;
    /**
     * Set by show and read in onClick, so onClick depends on show having run first.
     */
    private RatingBar ratingBar;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setStarColor(int color) {
        this.starColor = color;
        return this;
    }

    public FiveStarsDialog setPositiveButtonText(String text) {
        this.positiveButtonText = text;
        return this;
    }

    public FiveStarsDialog setNegativeButtonText(String text) {
        this.negativeButtonText = text;
        return this;
    }

    public FiveStarsDialog setNeverButtonText(String text) {
        this.neverButtonText = text;
        return this;
    }

    /**
     * Counts this start and shows the question when enough starts were counted.
     */
    public void showAfter() {
        if (prefs.getBoolean(KEY_DISABLED, false)) return;
        // The count includes this start. With empty preferences the fifth call gives 5 and shows
        // the dialog, and each later start shows it again until an answer resets or disables it.
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit().putInt(KEY_LAUNCHES, launches);
        // Written only while absent, so a recorded first-start time is never overwritten here.
        if (!prefs.contains(Constants.first_launch)) editor.putLong(Constants.first_launch, System.currentTimeMillis());
        editor.apply();
        if (launches >= LAUNCHES_BEFORE_ASK) show();
    }

    private void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.five_stars, null);
        TextView text = (TextView) view.findViewById(R.id.rate_text);
        text.setText(rateText);
        ratingBar = (RatingBar) view.findViewById(R.id.rate_stars);
        if (starColor != 0) ratingBar.setProgressTintList(ColorStateList.valueOf(starColor));

        // With cancelling off, the dialog closes only through its three buttons, each of which
        // goes to onClick.
        new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, this)
                .setNegativeButton(negativeButtonText, this)
                .setNeutralButton(neverButtonText, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                float rating = ratingBar.getRating();
                // RatingBar reports 0 when no star was chosen.
                if (rating == 0) {
                    // no stars chosen: ask again later
                    prefs.edit().putInt(KEY_LAUNCHES, 0).apply();
                    break;
                }
                // Disabled before the app is left, so the question stops whichever target opens.
                prefs.edit().putBoolean(KEY_DISABLED, true).apply();
                // Example: 4 or 5 stars open the store; 1 to 3 open the e-mail.
                if (rating >= UPPER_BOUND) openStore();
                else sendEmail();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                prefs.edit().putInt(KEY_LAUNCHES, 0).apply();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                prefs.edit().putBoolean(KEY_DISABLED, true).apply();
                break;
        }
        dialog.dismiss();
    }

    private void openStore() {
        String packageName = context.getPackageName();
        try {
            // Tries the market: scheme first; when no app handles it, the web store page is opened
            // instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void sendEmail() {
        // The mailto URI holds only the address; the app name becomes the subject.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        try {
            // The chooser lets the user pick a mail app; if starting it fails, the exception is
            // ignored and nothing opens.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
