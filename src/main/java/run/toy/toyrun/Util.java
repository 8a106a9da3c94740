package run.toy.toyrun;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    public static final String TAG = "Util";

    /**
     * Returns 0 for null, empty or non-numeric input, and for numbers outside the int range.
     */
    public static int StringToInt(String sString) {
        try {
            return Integer.parseInt(sString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }
    public static String IntToString(int iInt) {
        try {
            return String.valueOf(iInt);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "";
    }
    public static String streamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        // readLine drops line breaks, so a multi-line body comes back joined into one line.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    public static void DoLogin(Context mContext, HTTPCallback cb) {
        Log.d(TAG, "DoLogin: ");
        // Returns silently, with no callback, when the permission is denied.
        if (mContext.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
            return;
        }
        LoginInfoStored loginInfoStored = new LoginInfoStored(mContext);
        loginInfoStored.load();
        String email = loginInfoStored.getEmail();
        String password = loginInfoStored.getPassword();

        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("email", email);
        postDataParams.put("password", password);
        new HTTPRequest("https://shop.example/native_api/auth/login", postDataParams, cb).execute();
    }

    /**
     * Login counts as successful only when err_code is "0" and status is "200" together.
     */
    public static boolean IsOkLogin(String response)
    {
        Log.d(TAG, "IsOkLogin: ");
        String err_code = "";
        String status = "";

        try {
            JSONObject jsonObject = new JSONObject(response);
            err_code = jsonObject.optString("err_code");
            status = jsonObject.optString("status");

            Log.d(TAG, "IsOkLogin: err_code:" + err_code +
                    ", status:" + status);

            // optString turns JSON numbers into text, so 0 and "0" both match, as do 200 and
            // "200". Invalid JSON returns false.
            if (err_code.contentEquals("0") && status.contentEquals("200")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void DoCheckNewNotifs(Context mContext) {
        Log.d(TAG, "DoCheckNewNotifs: ");
        if (mContext.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
            return;
        }
        DoLogin(mContext, new HTTPCallback() {
            @Override
            public void processFinish(String response) {
                Log.d(TAG, "response:" + response);
                // The indicators request is sent only after a successful login response.
                if (IsOkLogin(response)) {
                    GetNewNotifs(mContext);
                } else {
                    Log.d(TAG, "IsOkLogin Failed");
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {
                Log.d(TAG, "processFailed:" + responseCode + " - " + output);
            }
        });
    }
    private static void GetNewNotifs(Context mContext) {
        Log.d(TAG, "GetNewNotifs: ");

        new HTTPRequest("https://shop.example/native_api/main/update_msb_indicators", null,
                new HTTPCallback() {
            @Override
            public void processFinish(String response) {
                Log.d(TAG, "processFinish response:" + response);

                String status = "";
                String notifications = "";
                String messages = "";
                String cart = "";
                String orders = "";

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    status = jsonObject.optString("status");
                    notifications = jsonObject.optString("notifications");
                    messages = jsonObject.optString("messages");
                    cart = jsonObject.optString("cart");
                    orders = jsonObject.optString("orders");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A parse failure leaves status as "", so a malformed reply is handled like a
                // non-200 status and nothing is stored.
                if (status.contentEquals("200")) {
                    SettingsInfoStored settingsInfoStored = new SettingsInfoStored(mContext);
                    settingsInfoStored.load();

                    NotificationCountsStored notificationCountsStored = new NotificationCountsStored(mContext);
                    notificationCountsStored.load();

                    final String prev_messages = notificationCountsStored.getMessages();
                    final String prev_cart = notificationCountsStored.getCart();
                    final String prev_orders = notificationCountsStored.getOrders();
                    final String prev_notifications = notificationCountsStored.getNotifs();
                    Log.d(TAG, "previous values: " + prev_notifications + " " + prev_messages +
                            " " + prev_cart + " " + prev_orders);
                    Log.d(TAG, "new values: " + notifications + " " + messages +
                            " " + cart + " " + orders);

                    if (settingsInfoStored.getNotifications()) {
                        boolean bNotify = false;
                        // Stored counts default to "", so on the first run any non-empty returned
                        // value differs and triggers a notification for each enabled category.
                        if (settingsInfoStored.getNotifs() && !notifications.equals(prev_notifications)) {
                            bNotify = true;
                        } else {
                            // When a category is switched off or unchanged, its stored count is
                            // carried forward, so the save below keeps the old value rather than
                            // the server's. For example, with cart off, a stored "2" and a server
                            // value of "5", "2" is saved again.
                            notifications = prev_notifications;
                        }

                        if (settingsInfoStored.getMessages() && !messages.equals(prev_messages)) {
                            bNotify = true;
                        } else {
                            messages = prev_messages;
                        }

                        if (settingsInfoStored.getCart() && !cart.equals(prev_cart)) {
                            bNotify = true;
                        } else {
                            cart = prev_cart;
                        }

                        if (settingsInfoStored.getOrders() && !orders.equals(prev_orders)) {
                            bNotify = true;
                        } else {
                            orders = prev_orders;
                        }

                        Log.d(TAG, "processFinish: bNotify:" + bNotify);
                        if (bNotify) {
                            Resources resources = mContext.getApplicationContext().getResources();
                            String str_notifications = resources.getString(R.string.settings_title_notifications);
                            String str_messages = resources.getString(R.string.settings_title_messages);
                            String str_cart = resources.getString(R.string.settings_title_cart);
                            String str_orders = resources.getString(R.string.settings_title_orders);

                            // The text lists every category whose carried value is neither "0"
                            // nor empty, including switched-off ones that still hold a stored
                            // count. For example, notifications "2", messages "0", cart "1" and
                            // orders "3" give "2 <notifications>. 1 <cart>. 3 <orders>". Orders
                            // has no trailing ". ", so when orders is "0" the text ends in ". ".
                            String sMessage = "";
                            if (!notifications.isEmpty() && !notifications.equals("0")) {
                                sMessage += notifications + " " + str_notifications + ". ";
                            }
                            if (!messages.isEmpty() && !messages.equals("0")) {
                                sMessage += messages + " " + str_messages + ". ";
                            }
                            if (!cart.isEmpty() && !cart.equals("0")) {
                                sMessage += cart + " " + str_cart + ". ";
                            }
                            if (!orders.isEmpty() && !orders.equals("0")) {
                                sMessage += orders + " " + str_orders;
                            }

                            String title = resources.getString(R.string.title_notfications);

                            sendNotification(mContext, title, sMessage);

                            if (settingsInfoStored.getVibrate()) {
                                Log.d(TAG, "processFinish: Vibrator");
                                // Vibration is skipped silently when the permission is denied, but
                                // the notification has already been sent.
                                if (mContext.checkSelfPermission(Manifest.permission.VIBRATE) !=
                                        PackageManager.PERMISSION_DENIED) {
                                    Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                                }
                            }
                        }

                        // Counts are saved only when the status is "200" and the master
                        // notifications switch is on. With the switch off, nothing is compared or
                        // saved.
                        notificationCountsStored.save(messages, cart, orders, notifications);
                    }
                    else {
                        Log.d(TAG, "processFinish: getNotifications OFF.");
                    }
                }
                else
                {
                    Log.d(TAG, "processFinish: status:" + status);
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {
                Log.d(TAG, "processFailed responseCode:"+responseCode + " - " + output);
            }
        }
        ).execute();
    }
    private static void sendNotification(Context mContext, String title, String messageBody) {
        Log.d(TAG, "sendNotification: "+messageBody);

        final String default_notification_CHANNEL = "Toy.run";
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel m_notificationChannel = new NotificationChannel(default_notification_CHANNEL, default_notification_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
        // Channels are required from API 26. Creating a channel that already exists does not
        // change its importance, so editing IMPORTANCE_DEFAULT here has no effect where the
        // channel was already created.
        notificationManager.createNotificationChannel(m_notificationChannel);

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is required from API 31. CLEAR_TASK above makes a tap open MainActivity
        // in a fresh task.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, default_notification_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        Notification notification = notificationBuilder.build();

        // The fixed id makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(Constants.NOTIFICATION_ID, notification);
    }

    /**
     * Posts the params to the URL. Only HTTP 200 reaches processFinish with the body; every other
     * outcome, including exceptions, goes to processFailed.
     */
    public static class HTTPRequest extends AsyncTasks {
        private static final String TAG = "HTTPRequest_new";
        public HTTPCallback delegate;
        public HashMap<String, String> postDataParams;
        public String requestURL;
        public int res_code = 0;
        public HTTPRequest(String url, HashMap<String, String> param, HTTPCallback cb){
            this.delegate = cb;
            this.postDataParams = param;
            this.requestURL = url;
        }

        @Override
        public void onPreExecute() {
            // Code to run before executing the task
        }

        @Override
        public String doInBackground() {
            // Code that runs in the background
            return performPostCall(requestURL, postDataParams);
        }

        @Override
        public void onPostExecute(String result) {
            // Code that runs on the main thread after the background operation finishes
            if(res_code == HttpURLConnection.HTTP_OK){
                delegate.processFinish(result);
            }else{
                delegate.processFailed(res_code, result);
            }
        }

        public String performPostCall(String requestURL,
                                      HashMap<String, String> postDataParams) {
            String response = "";
            Log.d(TAG, "performPostCall requestURL:" + requestURL);
            HttpURLConnection conn = null;
            try {
                URL url = new URL(requestURL);

                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(60000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();
                // getResponseCode sends the request, so the body must be written and closed before
                // this call.
                int responseCode=conn.getResponseCode();
                Log.d(TAG, "performPostCall responseCode:" + responseCode);
                // Any exception, before or after the status arrives, sets res_code back to 0, so
                // the caller then gets processFailed(0, "").
                res_code = responseCode;
                // Any status other than 200 leaves the body unread and returns "", so
                // processFailed receives "" as its output.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = streamToString(conn.getInputStream());
                    Log.d(TAG, "performPostCall response: "+response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                res_code = 0;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return response;
        }

        /**
         * Builds a form-urlencoded body in HashMap iteration order, which is unspecified. Null
         * params give an empty body, but the call is still a POST. A null value makes URLEncoder
         * throw; performPostCall catches this, and the request ends in processFailed(0, "").
         */
        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
            if (params == null) {
                return "";
            }
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for(Map.Entry<String, String> entry : params.entrySet()){
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                Log.d(TAG, "getPostDataString key:" + entry.getKey());
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return result.toString();
        }
    }

    public abstract static class AsyncTasks {
        /**
         * Each instance owns its own single-thread executor, so separate requests run in parallel,
         * while one task's stages run in order. The executor is shut down once its task is queued,
         * so its thread ends when the task is done.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        public abstract void onPreExecute(); // pre process
        public abstract String doInBackground(); // background process
        public abstract void onPostExecute(String result); // post process result

        private void startBackground()
        {
            // onPreExecute runs on the caller's thread, doInBackground on the executor, and
            // onPostExecute on the main looper.
            onPreExecute();
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    final String result = doInBackground();
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onPostExecute(result);
                        }
                    });
                }
            });
            executor.shutdown();
        }

        public void execute()
        {
            startBackground();
        }
    }

    public interface HTTPCallback {
        void processFinish(String response);
        void processFailed(int responseCode, String output);
    }

    public static class LoginInfoStored {
        public static final String TAG = "LoginInfoStored";
        private final Context mContext;
        private String decrypted_email;
        private String decrypted_password;
        public LoginInfoStored(Context context){
            mContext = context;
        }

        public String getEmail(){ return decrypted_email; }
        public String getPassword(){ return decrypted_password; }

        public void load()
        {
            Log.d(TAG, "load: ");
            SharedPreferences preferences = mContext.getSharedPreferences("toyrun_preferences", Context.MODE_PRIVATE);
            String encrypted_email = preferences.getString("email", "");
            String encrypted_password = preferences.getString("password", "");

            // Both stored values must be present; if either is empty, both are returned as "".
            if(!encrypted_email.isEmpty() && !encrypted_password.isEmpty()) {
                try {
                    // If decryption throws, the fields stay null rather than "", so a later
                    // DoLogin fails while encoding them and reports code 0.
                    Cryptography cryptography = new Cryptography("CRYPTO_KEY_PLACEHOLDER");
                    decrypted_email = cryptography.decrypt(encrypted_email);
                    decrypted_password = cryptography.decrypt(encrypted_password);
                    Log.d(TAG, "onCreate: decrypted_email:" + decrypted_email);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                decrypted_email = "";
                decrypted_password = "";
            }
        }
        public void save(String email, String password)
        {
            Log.d(TAG, "save: ");
            String encrypted_email = "";
            String encrypted_password = "";
            // If either input is empty, both keys are overwritten with "", which clears the stored
            // login.
            if(!email.isEmpty() && !password.isEmpty()){
                try {
                    Cryptography cryptography = new Cryptography("CRYPTO_KEY_PLACEHOLDER");
                    encrypted_email = cryptography.encrypt(email);
                    encrypted_password = cryptography.encrypt(password);
                    Log.d(TAG, "onCreate: encrypted_email:" + encrypted_email);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            SharedPreferences preferences = mContext.getSharedPreferences("toyrun_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("email", encrypted_email);
            editor.putString("password", encrypted_password);
            // commit blocks until the values are written to disk.
            editor.commit();
        }
    }

    public static class SettingsInfoStored {
        public static final String TAG = "SettingsInfoStored";
        Context mContext;
        private String period;
        private boolean notifications;
        private boolean messages;
        private boolean cart ;
        private boolean orders;
        private boolean notifs;
        private boolean vibrate;
        public SettingsInfoStored(Context context){
            mContext = context;
        }

        public String getPeriod(){ return period; }
        public boolean getNotifications(){ return notifications; }
        public boolean getMessages(){ return messages; }
        public boolean getCart(){ return cart; }
        public boolean getOrders(){ return orders; }
        public boolean getNotifs(){ return notifs; }
        public boolean getVibrate(){ return vibrate; }

        public void load()
        {
            Log.d(TAG, "SettingsInfoStored load:");
            // With readAgain false, the XML defaults are applied only once. The false fallbacks
            // below then matter only for keys the XML lacks.
            PreferenceManager.setDefaultValues(mContext, R.xml.root_preferences, false);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            Resources resources = mContext.getApplicationContext().getResources();

            period = sharedPref.getString(resources.getString(R.string.key_period), "");
            // The period has a floor of 15. Empty or non-numeric text parses to 0, so "", "abc"
            // and "5" all become "15", while "30" stays.
            if(StringToInt(period) < Constants.MIN_WORK_PERIOD)
                period = IntToString(Constants.MIN_WORK_PERIOD);
            Log.d(TAG, "load: period " + period);

            notifications = sharedPref.getBoolean(resources.getString(R.string.key_notifications),false);
            Log.d(TAG, "load: notifications "+notifications);
            messages = sharedPref.getBoolean(resources.getString(R.string.key_messages),false);
            Log.d(TAG, "load: messages "+messages);
            cart = sharedPref.getBoolean(resources.getString(R.string.key_cart),false);
            Log.d(TAG, "load: cart "+cart);
            orders = sharedPref.getBoolean(resources.getString(R.string.key_orders),false);
            Log.d(TAG, "load: orders "+orders);
            notifs = sharedPref.getBoolean(resources.getString(R.string.key_notifs),false);
            Log.d(TAG, "load: notifs "+notifs);
            vibrate = sharedPref.getBoolean(resources.getString(R.string.key_vibrate),false);
            Log.d(TAG, "load: vibrate "+vibrate);
        }
    }

    public static class NotificationCountsStored {
        public static final String TAG = "NotificationCountsStored";
        Context mContext;
        private String messages;
        private String cart ;
        private String orders;
        private String notifs;
        public NotificationCountsStored(Context context){
            mContext = context;
        }

        public String getMessages(){ return messages; }
        public String getCart(){ return cart; }
        public String getOrders(){ return orders; }
        public String getNotifs(){ return notifs; }

        /**
         * The argument order is messages, cart, orders, notifs, which differs from the order used
         * in the logs, so callers must match it.
         */
        public void save(String messages, String cart, String orders, String notifs)
        {
            Log.d(TAG, "save: ");
            // Shares the "toyrun_preferences" file with LoginInfoStored, under distinct keys.
            SharedPreferences preferences = mContext.getSharedPreferences("toyrun_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("notifications_messages", messages);
            editor.putString("notifications_cart", cart);
            editor.putString("notifications_orders", orders);
            editor.putString("notifications_notifs", notifs);
            editor.apply();
        }

        public void load()
        {
            Log.d(TAG, "load: ");
            SharedPreferences preferences = mContext.getSharedPreferences("toyrun_preferences", Context.MODE_PRIVATE);
            // Missing keys load as "", which differs from any non-empty returned count.
            messages = preferences.getString("notifications_messages", "");
            cart = preferences.getString("notifications_cart", "");
            orders = preferences.getString("notifications_orders", "");
            notifs = preferences.getString("notifications_notifs", "");
        }
    }
}
