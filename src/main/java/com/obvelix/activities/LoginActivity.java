/*
 * Decides at launch whether a sign-in is needed: a stored user name sends the app straight to
 * MainActivity, otherwise the login form is shown. The button checks that both fields are filled
 * and that a network is up. It then POSTs unit, password and the stored device token to the login
 * endpoint. Unit and password are saved to the session, and the main screen opened, only when the
 * JSON answer has success "1". Every other outcome leaves the form open with a toast, so the user
 * can try again.
 */
package com.obvelix.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obvelix.R;
import com.obvelix.others.Internet;
import com.obvelix.utils.ObvelixSession;
import com.obvelix.utils.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/** The launcher: signs the unit in on the app's server, or goes straight on when it already is. */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ObvelixSession session = ObvelixSession.getInstance(this);
        // Any non-empty stored user name counts as signed in, with no server check on this path.
        // setContentView is skipped because openMain finishes this activity.
        if (session.getUserName().length() > 0) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        final EditText unitView = findViewById(R.id.etUnit);
        final EditText passwordView = findViewById(R.id.etPassword);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The unit is trimmed, but the password is sent exactly as typed, spaces included.
                final String unit = unitView.getText().toString().trim();
                final String password = passwordView.getText().toString();
                // Empty fields stop here before any request, e.g. unit "101" with password "" only
                // shows the prompt toast.
                if (unit.length() == 0 || password.length() == 0) {
                    Toast.makeText(LoginActivity.this, "Please enter unit and password", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!Internet.getInstance().internetConnectivity(LoginActivity.this)) {
                    Toast.makeText(LoginActivity.this, R.string.Internet_Error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Unit and password are percent-encoded. The device token is appended as stored
                // and is empty when none has been saved yet.
                String params = "username=" + Uri.encode(unit) + "&password=" + Uri.encode(password)
                        + "&devicetoken=" + session.getDeviceToken();
                WebService webService = new WebService("http://api.example/login_android.php", params, 1);
                webService.result(new WebService.WebServiceInterface<String, String>() {
                    @Override
                    public void success(String response) {
                        try {
                            // Credentials are written only after the server accepts them, so a
                            // wrong password leaves the session empty and the next launch shows
                            // the form again.
                            if (new JSONObject(response).optString("success").equals("1")) {
                                session.setUserName(unit);
                                session.setPassword(password);
                                openMain();
                            } else {
                                Toast.makeText(LoginActivity.this, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, "Error", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void error(String error) {
                        Toast.makeText(LoginActivity.this, "Error", Toast.LENGTH_SHORT).show();
                    }
                });
                webService.execute();
            }
        });
    }

    /**
     * finish removes the login screen, so going back from the main screen does not return to it.
     */
    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
