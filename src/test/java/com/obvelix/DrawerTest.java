/*
 * Checks the MainActivity drawer entries that need no server: calling, the header and notification
 * rows, the web site, help pages, log out and screen orientation. Each test builds a fresh
 * activity and picks rows by position, so the positions used follow the order of the drawer's 14
 * rows. Telephony support is switched through the package manager shadow before the activity acts
 * on it.
 */
package com.obvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.webkit.WebView;

import com.obvelix.activities.LoginActivity;
import com.obvelix.activities.MainActivity;
import com.obvelix.activities.WebViewActivity;
import com.obvelix.utils.ObvelixSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's entries that stay on the device. */
public class DrawerTest extends AppTest {

    /**
     * Toggles the telephony feature that the call entry checks before dialing.
     */
    private void telephony(boolean present) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, present);
    }

    private String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void callDialsTheDispatcherOrFallsBackToOpenCalls() {
        telephony(true);
        MainActivity activity = main();
        // Drops any intent started while the activity was set up, so the next one read comes from
        // the tap.
        shadowOf(activity).getNextStartedActivity();
        tap(activity, 0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100000", dial.getDataString());

        // Without telephony the call tap shows a toast and falls back to Open Calls. Row 3 is
        // opened first, so the title really has to change back.
        telephony(false);
        tap(activity, 3);
        tap(activity, 0);
        assertEquals("Call facility not available on Your Device", ShadowToast.getTextOfLatestToast());
        assertEquals("Open Calls", title(activity));
    }

    @Test
    public void drawerRowsHoldTheHeaderAndTheNotificationSwitch() {
        MainActivity activity = main();
        ListView list = activity.findViewById(R.id.list_slidermenu);
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("Open Calls", title(activity));

        // Row 8 is a section header, with a grey background and no switch.
        View header = list.getAdapter().getView(8, null, list);
        assertEquals(Color.LTGRAY, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(View.GONE, header.findViewById(R.id.on_off_switch).getVisibility());

        // Row 5 carries the switch. Flipping it twice checks that each change reaches the session
        // straight away, whichever state it started in.
        Switch notification = list.getAdapter().getView(5, null, list).findViewById(R.id.on_off_switch);
        assertEquals(View.VISIBLE, notification.getVisibility());
        notification.setChecked(!notification.isChecked());
        assertEquals(notification.isChecked(), ObvelixSession.getInstance(app).getNotification());
        notification.setChecked(!notification.isChecked());
        assertEquals(notification.isChecked(), ObvelixSession.getInstance(app).getNotification());
    }

    @Test
    public void onlineOpensTheRoadsideSite() {
        MainActivity activity = main();
        // Row 7 starts a plain view intent for the site rather than an in-app page.
        tap(activity, 7);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://roadside.example/", intent.getDataString());
    }

    @Test
    public void helpPagesShowTheirTextsAndLinks() {
        telephony(true);
        MainActivity activity = main();
        tap(activity, 9);
        TextView intro = activity.findViewById(R.id.tvIntro);
        assertEquals("Intro", title(activity));
        assertEquals(activity.getString(R.string.intro), intro.getText().toString());
        // Row 10 reuses the same intro text view with a different string.
        tap(activity, 10);
        intro = activity.findViewById(R.id.tvIntro);
        assertEquals(activity.getString(R.string.when_to_calls), intro.getText().toString());

        // Row 11 shows link rows. text2 opens WebViewActivity, which is then built from that
        // intent to check the url it loads and that its back view finishes it.
        tap(activity, 11);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liner2).getVisibility());
        activity.findViewById(R.id.text2).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertTrue(shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl().contains("how-to-change-flat-tire"));
        web.findViewById(R.id.tvBack).performClick();
        assertTrue(web.isFinishing());

        tap(activity, 12);
        // On row 12, text7 opens a chooser wrapping an intent whose data holds the address, and
        // text8 dials.
        activity.findViewById(R.id.text7).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("contact@mail.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
        activity.findViewById(R.id.text8).performClick();
        assertEquals("tel:5555550100", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void logOutKeepsTheDeviceTokenAndClearsTheTask() {
        // Radius and token are set before logging out so the test can tell which keys survive:
        // user name and radius are cleared, the device token stays.
        ObvelixSession session = signIn("101");
        session.setDeviceToken("token-1");
        session.setRadius("300");
        MainActivity activity = main();
        tap(activity, 13);
        // Row 13 asks for confirmation, and nothing is cleared until the positive button is
        // pressed and the looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent must clear the task, so the old screens cannot be reached by going
        // back.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertEquals("", session.getUserName());
        assertEquals("", session.getRadius());
        assertEquals("token-1", session.getDeviceToken());
    }

    @Test
    public void phonesAreHeldInPortraitTabletsAreNot() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main().getRequestedOrientation());
        // The xlarge qualifier gives a screen size that counts as a tablet, and an activity built
        // afterwards leaves its orientation unspecified.
        RuntimeEnvironment.setQualifiers("xlarge");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main().getRequestedOrientation());
    }
}
