package my.cylavik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;

/**
 * Reads the cropped photo file into a Bitmap no larger than a contact's display photo. Subclasses
 * store the result in onPostExecute, which gets null when the file is not an image.
 */
public class ProcessProfilePhotoTask extends AsyncTask<File, Void, Bitmap> {
	/**
	 * The usual largest side of a contact's display photo.
	 */
	private static final int PHOTO_SIZE = 720;

	@Override
	protected Bitmap doInBackground(File... files) {
		String path = files[0].getAbsolutePath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;

		// Halve while the image stays at least the photo size, so it is not read in full.
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= PHOTO_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) return null;

		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest > PHOTO_SIZE) {
			float factor = PHOTO_SIZE / (float) longest;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
					Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
		}
		return bitmap;
	}
}
