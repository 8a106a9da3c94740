/*
 * Shared constants for the app: the preferences file name and its keys, notification and
 * background-work identifiers, request codes for activity results and permission prompts, the
 * field names and success values of server replies, and the site's endpoint URLs.
 */
package run.toy.toyrun;

public class Constants {

    public static final String PREFS_NAME="toyrun_preferences";
    public static final String NOTIFICATION_NAME="Toy.run";
    public static final String NOTIFICATION_CHANNEL="Toy.run";
    public static final String WORKER_TAG="toyrun_periodic_work";
    public static final String STRING_EMPTY="";

    /**
     * Preference keys for the saved credentials and for the four notification toggles.
     */
    public static final String PREF_EMAIL="email";
    public static final String PREF_PASSWORD="password";
    public static final String PREF_NOTIFICATIONS_CART="notifications_cart";
    public static final String PREF_NOTIFICATIONS_NOTIFS="notifications_notifs";
    public static final String PREF_NOTIFICATIONS_ORDERS="notifications_orders";
    public static final String PREF_NOTIFICATIONS_MESSAGES="notifications_messages";

    /**
     * Request codes for activity results and permission prompts; the values differ, so a callback
     * can tell which request it answers.
     */
    public static final int ACTIVITY_RESULT_SETTINGS=1;
    public static final int ACTIVITY_RESULT_LOGIN=2;
    public static final int PERMISSION_CODE_INTERNET=101;
    public static final int PERMISSION_CODE_POST_NOTIFICATIONS =102;
    public static final int PERMISSION_CODE_VIBRATE=103;
    public static final int PERMISSION_CODE_SCHEDULE_EXACT_ALARM =104;
    public static final int PERMISSION_CODE_READ_EXTERNAL_STORAGE=105;

    public static final int NOTIFICATION_ID=1;

    /**
     * The expected status and err_code values are kept as strings, not numbers, so they are
     * compared as text against the reply fields.
     */
    public static final String AJAX_RETURN_STATUS_OK = "200";
    public static final String AJAX_RETURN_ERRCODE_OK = "0";
    public static final String AJAX_RETURN_STATUS="status";
    public static final String AJAX_RETURN_ERRCODE="err_code";
    public static final String AJAX_RETURN_CART="cart";
    public static final String AJAX_RETURN_ORDERS="orders";
    public static final String AJAX_RETURN_NOTIFS="notifications";
    public static final String AJAX_RETURN_MESSAGES="messages";


    /**
     * The login and indicator endpoints sit under the native_api path of URL_SITE, while logout
     * uses a plain site path.
     */
    public static final String URL_SITE = "https://shop.example";
    public static final String URL_LOGIN = "https://shop.example/native_api/auth/login";
    public static final String URL_LOGOUT = "https://shop.example/logout";
    public static final String URL_NOTIF = "https://shop.example/native_api/main/update_msb_indicators";
    public static final String KEY_NAME="TOYRUNZDD";
    public static final int MIN_WORK_PERIOD=15;
}
