package my.cylavik.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

import my.cylavik.R;

/**
 * Crops the image at the "image-path" extra around its centre to the aspectX:aspectY ratio and,
 * with "scale", scales it to outputX by outputY. Save writes the crop as JPEG over that file and
 * returns its path as "image-path"; Cancel, or an image that cannot be read or written, returns
 * RESULT_CANCELED.
 */
public class CropImage extends Activity {
	private static final String TAG = "CropImage";

	private String imagePath;
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		imagePath = intent.getStringExtra("image-path");
		int outputX = intent.getIntExtra("outputX", 0);
		int outputY = intent.getIntExtra("outputY", 0);
		int aspectX = intent.getIntExtra("aspectX", 1);
		int aspectY = intent.getIntExtra("aspectY", 1);
		boolean scale = intent.getBooleanExtra("scale", true);

		cropped = (imagePath == null) ? null : crop(imagePath, aspectX, aspectY, scale ? outputX : 0, scale ? outputY : 0);
		if (cropped == null) {
			Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((ImageView) findViewById(R.id.image)).setImageBitmap(cropped);

		((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		((Button) findViewById(R.id.discard)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The centre part of the image with the asked ratio, scaled to outX by outY when both are set.
	 * Large images are read subsampled to at most twice the output size. Null when the file is not
	 * an image.
	 */
	private static Bitmap crop(String path, int aspectX, int aspectY, int outX, int outY) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;
		int sample = 1;
		if (outX > 0 && outY > 0) {
			while (options.outWidth / (sample * 2) >= outX * 2 && options.outHeight / (sample * 2) >= outY * 2) {
				sample *= 2;
			}
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap source = BitmapFactory.decodeFile(path, options);
		if (source == null) return null;

		if (aspectX <= 0 || aspectY <= 0) {
			aspectX = 1;
			aspectY = 1;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		// Keep the full width when the image is taller than the ratio, else the full height.
		int cropWidth = width;
		int cropHeight = (int) ((long) width * aspectY / aspectX);
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = (int) ((long) height * aspectX / aspectY);
		}
		cropWidth = Math.max(1, cropWidth);
		cropHeight = Math.max(1, cropHeight);
		Bitmap result = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
		if (outX > 0 && outY > 0 && (cropWidth != outX || cropHeight != outY)) {
			result = Bitmap.createScaledBitmap(result, outX, outY, true);
		}
		return result;
	}

	private void save() {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imagePath);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			setResult(RESULT_OK, new Intent().putExtra("image-path", imagePath));
		} catch (IOException e) {
			Log.e(TAG, "Cannot save the cropped image", e);
			Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close the cropped image", e);
				}
			}
		}
		finish();
	}
}
