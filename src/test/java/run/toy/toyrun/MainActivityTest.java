package run.toy.toyrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    private long workPeriodMinutes() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(Constants.WORKER_TAG).get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        return TimeUnit.MILLISECONDS.toMinutes(infos.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void showsSettingsAndSchedulesThePeriodicCheck() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Constants.PERMISSION_CODE_POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat master = fragment.findPreference(activity.getString(R.string.key_notifications));
        assertTrue(master.isChecked());
        EditTextPreference period = fragment.findPreference(activity.getString(R.string.key_period));
        assertEquals("15", period.getText());
        assertEquals(15, workPeriodMinutes());

        // The user changes the period on the settings screen: the same unique work takes it.
        period.setText("30");
        assertEquals(30, workPeriodMinutes());
    }

    @Test
    public void periodHasAFloorOf15() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Util.SettingsInfoStored settings = new Util.SettingsInfoStored(context);
        for (String period : new String[]{"5", "abc"}) {
            prefs.edit().putString(context.getString(R.string.key_period), period).commit();
            settings.load();
            assertEquals("15", settings.getPeriod());
        }
    }
}
