package run.toy.toyrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import shop.ShopServer;

/** The whole check against the shop stand-in, which shop.example resolves to (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class PeriodicCheckTest {
    private Application app;
    private HttpsServer server;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE,
                Manifest.permission.POST_NOTIFICATIONS);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Path accounts = Files.createTempFile("accounts", ".txt");
        Files.writeString(accounts, "user@shop.example secret 2 0 1 3\n");
        server = ShopServer.start(accounts, "target/tls.p12", 443);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Waits until Util logs the line, as the replies come in on the main looper. */
    private void waitForLog(String logLine) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (ShadowLog.getLogsForTag(Util.TAG).stream().noneMatch(l -> l.msg.contains(logLine))) {
            assertTrue("no \"" + logLine + "\" in time", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void changedCountsPostOneNotificationAndAreSaved() throws Exception {
        new Util.LoginInfoStored(app).save("user@shop.example", "secret");
        // MainActivity enqueues the periodic work, whose first run starts at once.
        Robolectric.setupActivity(MainActivity.class);
        waitForLog("bNotify:true");
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.title_notfications),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 " + app.getString(R.string.settings_title_notifications) + ". 1 "
                        + app.getString(R.string.settings_title_cart) + ". 3 "
                        + app.getString(R.string.settings_title_orders),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        SharedPreferences prefs = app.getSharedPreferences("toyrun_preferences", Context.MODE_PRIVATE);
        assertEquals("2", prefs.getString("notifications_notifs", null));
        assertEquals("0", prefs.getString("notifications_messages", null));
        assertEquals("1", prefs.getString("notifications_cart", null));
        assertEquals("3", prefs.getString("notifications_orders", null));

        // The user dismisses it; unchanged counts must not bring it back.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ShadowLog.clear();
        WorkManager workManager = WorkManager.getInstance(app);
        UUID id = workManager.getWorkInfosForUniqueWork(Constants.WORKER_TAG).get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
        waitForLog("bNotify:false");
        assertEquals(0, notifications.size());
    }

    @Test
    public void refusedSignInPostsNothing() throws Exception {
        new Util.LoginInfoStored(app).save("user@shop.example", "wrong");
        Robolectric.setupActivity(MainActivity.class);
        waitForLog("IsOkLogin Failed");
        assertEquals(0, notifications.size());
        assertFalse(app.getSharedPreferences("toyrun_preferences", Context.MODE_PRIVATE)
                .contains("notifications_notifs"));
    }
}
