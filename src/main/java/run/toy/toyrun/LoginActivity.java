/*
 * Login screen that collects an email and password and keeps the Login button enabled only while
 * both trimmed fields are non-empty. On click, it either marks the empty fields with an error or
 * saves the pair through Util.LoginInfoStored and opens MainActivity. One shared text watcher
 * drives the button state, and the click handler checks for empty fields again before anything is
 * saved.
 */
package run.toy.toyrun;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private EditText email;
    private EditText password;
    private Button button_login;
    private ProgressBar spinner;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: LoginActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        mContext = this;

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        button_login = findViewById(R.id.login);
        spinner = findViewById(R.id.loading);
        // The spinner starts hidden and is shown only after the credentials are submitted.
        spinner.setVisibility(View.GONE);

        EditTextWatcher(email,password,button_login); //manage Login button status

        button_login.setOnClickListener(v -> {

            String email_str= email.getText().toString().trim();
            String password_str= password.getText().toString().trim();

            // The trimmed values are checked again here; for example, an email of three spaces
            // trims to "" and gets the error instead of being saved.
            if (email_str.isEmpty() || password_str.isEmpty()) {
                String req = getApplicationContext().getResources().getString(R.string.please_enter);
                if (email_str.isEmpty()) email.setError(req);
                if (password_str.isEmpty()) password.setError(req);
            }
            else {
                Util.LoginInfoStored loginInfoStored =new Util.LoginInfoStored(mContext);
                loginInfoStored.save(email_str, password_str);//Store login info
                // Disabling the button while the spinner shows means a second tap cannot start
                // MainActivity again.
                spinner.setVisibility(View.VISIBLE);
                button_login.setEnabled(false);
                startActivity(new Intent(mContext,MainActivity.class));
            }
        });
    }


    /**
     * Trimmed text, so whitespace-only input counts as empty for the button state.
     */
    private String getText(TextView txt_name) {
        return txt_name.getText().toString().trim();
    }
    /**
     * One watcher is attached to both fields and reads both on every change, so editing either
     * field re-evaluates the pair.
     */
    void EditTextWatcher(final EditText email, final EditText password, final Button the_button) {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: email "a@b" with password " " gives lengths 3 and 0, so the button is
                // disabled.
                if (getText(email).length()>0 && getText(password).length()>0)
                    the_button.setEnabled(true);
                else
                    the_button.setEnabled(false);
            }
        };
        email.addTextChangedListener(textWatcher);
        password.addTextChangedListener(textWatcher);
        // A watcher fires only on later edits, so the initial state is set here, disabling the
        // button if either field starts empty; these checks use the raw length, not the trimmed
        // text.
        if (email.length() == 0) the_button.setEnabled(false);
        if (password.length() == 0) the_button.setEnabled(false);
    }

}
