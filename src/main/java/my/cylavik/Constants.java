package my.cylavik;

/**
 * Values shared across the app: preference keys, notification channel ids, links and the current
 * search text.
 */
public class Constants {

	/** The current search text of the lists, lower case; "" when nothing is searched. */
	public static String search_name = "";

	/** Links opened in the browser from the gift menu. */
	public static final String url_site = "https://www.example.org/";
	public static final String url_audio = "https://www.example.org/audio";
	public static final String url_buy = "https://www.example.org/gifts";

	/** Default preferences: whether the user agreement was accepted and shown. */
	public static final String user_agree = "user_agree";
	public static final String user_agree_show = "user_agree_show";

	/** Preferences file "apprater": the time of the first launch. */
	public static final String first_launch = "first_launch";

	/** Notification channels. */
	public static final String CHANNEL_BIRTHDAY = "channel_birthday";
	public static final String CHANNEL_HOLIDAY = "channel_holiday";
	public static final String CHANNEL_MEMODAYS = "channel_memodays";
}
