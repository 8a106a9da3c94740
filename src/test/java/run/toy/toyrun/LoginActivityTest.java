package run.toy.toyrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signInStoresEncryptedCredentialsAndOpensMain() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        Button login = activity.findViewById(R.id.login);
        assertFalse(login.isEnabled());

        email.setText("user@shop.example");
        assertFalse(login.isEnabled());

        // The watcher trims, so spaces alone keep the button off; a click still sets the error.
        password.setText("   ");
        assertFalse(login.isEnabled());
        email.setText("   ");
        login.performClick();
        String req = activity.getString(R.string.please_enter);
        assertEquals(req, email.getError().toString());
        assertEquals(req, password.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        email.setText("user@shop.example");
        password.setText(" secret ");
        assertTrue(login.isEnabled());
        login.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertFalse(login.isEnabled());

        SharedPreferences prefs = activity.getSharedPreferences("toyrun_preferences", Context.MODE_PRIVATE);
        String storedEmail = prefs.getString("email", "");
        String storedPassword = prefs.getString("password", "");
        assertFalse(storedEmail.isEmpty() || storedPassword.isEmpty());
        assertNotEquals("user@shop.example", storedEmail);
        assertFalse(storedPassword.contains("secret"));

        Util.LoginInfoStored loaded = new Util.LoginInfoStored(activity);
        loaded.load();
        assertEquals("user@shop.example", loaded.getEmail());
        assertEquals("secret", loaded.getPassword());
    }

    @Test
    public void emptyInputClearsStoredCredentials() {
        Util.LoginInfoStored stored = new Util.LoginInfoStored(RuntimeEnvironment.getApplication());
        stored.save("user@shop.example", "secret");
        stored.save("", "secret");
        stored.load();
        assertEquals("", stored.getEmail());
        assertEquals("", stored.getPassword());
    }
}
