/*
 * Drives sign-in to the main screen under Robolectric and prints what that screen shows. After the
 * login click it waits for either a started activity or a toast, and a toast alone ends the run
 * with its text printed. Otherwise the recorded intent builds the main activity, and printing
 * waits until its web view has been handed page data.
 */
package com.obvelix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelix.activities.LoginActivity;
import com.obvelix.activities.MainActivity;
import com.obvelix.others.NavDrawerItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test (the test command leaves it out): runs the app as its host, Robolectric,
 * does, from the launcher. It signs in with -Dunit and -Dpassword and prints the main screen.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUnit)).setText(System.getProperty("unit", ""));
        ((EditText) login.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.btnLogin).performClick();
        // A one-slot array lets the lambda record the intent, since a lambda can capture only
        // effectively final locals; getNextStartedActivity removes the intent it returns, so it
        // cannot simply be asked for again later.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                || ShadowToast.getTextOfLatestToast() != null);
        if (next[0] == null) {
            System.out.println("== Sign-in screen: " + ShadowToast.getTextOfLatestToast());
            return;
        }

        // Building with that intent hands the main activity whatever sign-in put into it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        WebView web = main.findViewById(R.id.webView1);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        System.out.println("== Toolbar: " + ((TextView) main.findViewById(R.id.toolbar_title)).getText());
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("== Drawer " + i + ": " + ((NavDrawerItem) drawer.getItemAtPosition(i)).getTitle());
        }
        System.out.println("== Open Calls page:\n" + shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
