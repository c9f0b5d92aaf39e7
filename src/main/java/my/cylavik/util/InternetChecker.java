package my.cylavik.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import my.cylavik.R;

public class InternetChecker {
	private InternetChecker() {

	}
	/**
	 * checks if internet is connected or not
	 *
	 * @param context
	 *            the context of calling activity
	 * @return true if the Internet is on, false if not
	 */
	public static boolean check(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service available, the device is treated as offline.
		if (connectivityManager == null) {
			return false;

		} else {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// Having no active network also counts as offline. Otherwise, the active network must
			// report itself connected.
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
	}

	/**
	 * The OK button has a null listener, so it only dismisses the dialog. Back also closes it
	 * because the dialog is cancelable.
	 */
	public static void showNoInternetDialog(Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.internet_off)
				.setMessage(R.string.internet_msg)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, null).create()
				.show();
	}
}
