package my.cylavik.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The language the screens use, and the user's country. */
public class LocaleHelper {

	/** Countries of the European Economic Area. */
	private static final Set<String> EEA = new HashSet<>(Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
			"FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
			"SE", "IS", "LI", "NO"));

	/**
	 * The context with the device's language, so that the screens keep it even when the process's
	 * default locale was changed.
	 */
	public static Context onAttach(Context context) {
		Locale device = Resources.getSystem().getConfiguration().getLocales().get(0);
		Configuration config = context.getResources().getConfiguration();
		if (device == null || device.equals(config.getLocales().get(0))) return context;
		Configuration changed = new Configuration(config);
		changed.setLocale(device);
		return context.createConfigurationContext(changed);
	}

	/** Whether the user is in the EEA: by the SIM's or network's country, else by the locale's. */
	public static boolean isEEAcountry(Context context) {
		String country = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			country = tm.getSimCountryIso();
			if (country == null || country.isEmpty()) country = tm.getNetworkCountryIso();
		}
		if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
		return EEA.contains(country.toUpperCase(Locale.US));
	}
}
