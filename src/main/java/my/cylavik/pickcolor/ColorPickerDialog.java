/*
 * Builds its whole layout in code: a swatch, then a label and slider each for hue (0-360),
 * saturation and brightness (0-100) and alpha (0-255), then an OK button. The colour is kept as an
 * HSV array plus an alpha value, both taken from the initial colour and changed by each slider
 * move, which repaints the swatch. Alpha visibility may be set before or after creation; earlier
 * calls only store the flag, which onCreate applies.
 */
package my.cylavik.pickcolor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import my.cylavik.R;

/**
 * Picks a colour with hue, saturation and brightness sliders, and an alpha slider when it is made
 * visible. The swatch shows the colour; OK reports it to the listener with the mode it was given.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

	public interface OnColorChangedListener {
		void onColorChanged(String mode, int color);
	}

	private OnColorChangedListener mListener;
	private String mMode;
	/**
	 * Hue in degrees, with saturation and value as 0..1 fractions, in the layout Color.colorToHSV
	 * fills.
	 */
	private final float[] mHsv = new float[3];
	private int mAlpha;
	private boolean mAlphaVisible = false;

	private View mSwatch;
	private SeekBar mHue, mSaturation, mValue, mAlphaBar;
	private TextView mAlphaLabel;

	public ColorPickerDialog(Context context, String mode, int initialColor) {
		super(context);
		mMode = mode;
		Color.colorToHSV(initialColor, mHsv);
		mAlpha = Color.alpha(initialColor);
	}

	/**
	 * The mode is handed back as the same object, because the listener may compare it by reference.
	 */
	public void setOnColorChangedListener(OnColorChangedListener listener, String mode) {
		mListener = listener;
		mMode = mode;
	}

	public void setAlphaSliderVisible(boolean visible) {
		mAlphaVisible = visible;
		if (mAlphaBar != null) {
			mAlphaBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			mAlphaLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
			// The swatch is repainted because getColor uses mAlpha only while the slider shows, so
			// hiding it makes the swatch opaque.
			updateSwatch();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pick_color);
		Context context = getContext();
		// 16 dp in pixels, used for padding and, times three, as the swatch height; at density 2
		// that is 32 px padding and a 96 px swatch.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		mSwatch = new View(context);
		layout.addView(mSwatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 3));

		// Slider positions are the HSV values scaled to whole numbers: hue 210.4 becomes 210,
		// saturation 0.5 becomes 50.
		mHue = addSlider(layout, R.string.color_hue, 360, Math.round(mHsv[0]));
		mSaturation = addSlider(layout, R.string.color_saturation, 100, Math.round(mHsv[1] * 100));
		mValue = addSlider(layout, R.string.color_value, 100, Math.round(mHsv[2] * 100));
		mAlphaBar = addSlider(layout, R.string.color_alpha, 255, mAlpha);
		// The alpha label and slider are the last two children at this point, so the label must be
		// fetched before the OK button is added.
		mAlphaLabel = (TextView) layout.getChildAt(layout.getChildCount() - 2);

		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener, OK only closes the dialog.
				if (mListener != null) {
					mListener.onColorChanged(mMode, getColor());
				}
				dismiss();
			}
		});
		layout.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
		// Applies the stored flag now that the views exist, and paints the swatch for the first
		// time.
		setAlphaSliderVisible(mAlphaVisible);
	}

	private SeekBar addSlider(LinearLayout layout, int label, int max, int progress) {
		TextView text = new TextView(getContext());
		text.setText(label);
		layout.addView(text);
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(max);
		bar.setProgress(progress);
		bar.setOnSeekBarChangeListener(this);
		layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return bar;
	}

	/**
	 * The chosen colour; fully opaque while the alpha slider is hidden.
	 */
	private int getColor() {
		// Example: hue 0, saturation 1, value 1 with the slider hidden gives 0xFFFF0000, whatever
		// mAlpha holds.
		return Color.HSVToColor(mAlphaVisible ? mAlpha : 255, mHsv);
	}

	private void updateSwatch() {
		mSwatch.setBackgroundColor(getColor());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Sliders are told apart by reference. The hue slider reaches 360, which is held just
		// under 360 degrees.
		if (seekBar == mHue) mHsv[0] = Math.min(progress, 359.99f);
		else if (seekBar == mSaturation) mHsv[1] = progress / 100f;
		else if (seekBar == mValue) mHsv[2] = progress / 100f;
		else if (seekBar == mAlphaBar) mAlpha = progress;
		updateSwatch();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
