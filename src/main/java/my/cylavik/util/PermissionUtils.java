package my.cylavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Runtime permissions. */
public class PermissionUtils {

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/** True when the user denied the permission before without "don't ask again". */
	public static boolean shouldShowRational(Activity activity, String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	/** The permission's name as the system shows it to the user. */
	public static String getPermissionLabel(String permission, PackageManager packageManager) {
		try {
			return packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return permission.substring(permission.lastIndexOf('.') + 1);
		}
	}

	/** Opens the system settings of this app, where the user can grant permissions. */
	public static void goToAppSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
