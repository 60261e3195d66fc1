/*
 * Exercises the jobs that need the server: sign-in, the open calls page, call and phone links,
 * radius and type updates, location upload, the calls map and crash reporting. Each test signs a
 * unit in and drives the screen by taps and clicks. It then uses waitFor to let real HTTP requests
 * finish before checking the toast, the session, or the server's state and log files. The
 * addresses and coordinates expected are those returned for unit 101.
 */
package com.obvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obvelix.activities.LoginActivity;
import com.obvelix.activities.MainActivity;
import com.obvelix.utils.ObvelixSession;
import com.obvelix.utils.TopExceptionHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The jobs that talk to the stand-in server in stubs/, which the README's test command starts. */
public class ServerJobsTest extends AppTest {

    /**
     * Builds a fresh login screen each time. The session must hold no user name, or onCreate skips
     * the form and its views are absent.
     */
    private LoginActivity signInWith(String unit, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUnit)).setText(unit);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    private static String page(WebView web) {
        // The calls page arrives through loadDataWithBaseURL, so the last such call holds its
        // HTML; it is null until the first answer arrives.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        return loaded == null ? null : loaded.data;
    }

    private static AlertDialog dialog() {
        // getLatestDialog returns the newest dialog of any kind, so it must be read right after
        // the step that opens the wanted one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog. */
    private static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    @Test
    public void signInOpensTheMainScreenOnlyForAGoodPassword() throws Exception {
        // The token is stored before login so the test can check that the server saved it against
        // unit 102.
        ObvelixSession.getInstance(app).setDeviceToken("device-102");
        LoginActivity login = signInWith("102", "rescue102");
        Intent main = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("102", ObvelixSession.getInstance(app).getUserName());
        assertEquals("device-102", server("102", "devicetoken"));

        // clear empties the session, so the next login screen shows its form rather than skipping
        // to the main screen.
        ObvelixSession.getInstance(app).clear();
        LoginActivity wrong = signInWith("101", "wrong");
        // A rejected password leaves the login screen open and the session empty.
        waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isFinishing());
        assertEquals("", ObvelixSession.getInstance(app).getUserName());
        // An empty password fails locally, so the toast is already there without waiting.
        signInWith("101", "");
        assertEquals("Please enter unit and password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openCallsLinksTheRecentAddressesAndRefreshes() throws Exception {
        signIn("101");
        MainActivity activity = main();
        WebView web = activity.findViewById(R.id.webView1);
        waitFor(() -> page(web) != null);
        String html = page(web);
        assertTrue(html, html.contains("<a href='hello://123 BROADWAY , Manhattan, New York'>"));
        assertTrue(html.contains("<a href='hello://200 BEDFORD AVE , Williamsburg, New York'>"));
        assertTrue(html.contains("<a href='hello://12 MAIN ST , Catskills, New York'>"));
        assertFalse(html.contains("hello://350 5 AVE"));
        assertFalse(html.contains("hello://45 ATLANTIC AVE"));
        // The base url carries the unit and password as query values.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.contains("Unit=101&Password=rescue101"));

        // The first load is kept so the refresh can be detected, since a new load replaces it with
        // a new object.
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(web).getLastLoadDataWithBaseURL();
        activity.findViewById(R.id.imageButtonRight).performClick();
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != first);

        ProgressBar bar = activity.findViewById(R.id.progressBar1);
        tap(activity, 9);
        // After leaving the calls page through row 9 and a minute of main-thread time passing, the
        // progress bar must still be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void callLinksOpenAMapAppAndPhoneLinksTheDialer() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        signIn("101");
        MainActivity activity = main();
        WebView web = activity.findViewById(R.id.webView1);
        shadowOf(activity).getNextStartedActivity();

        // Calling the web client directly acts like a tap on a call link, which brings up a choice
        // of map app.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "hello://123 BROADWAY , Manhattan, New York");
        // The positive button opens the com.google.android.apps.maps package with
        // geo:lat,lng?q=lat,lng; the regex requires the query to repeat the same two numbers.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent google = waitForStarted(activity);
        assertEquals("com.google.android.apps.maps", google.getComponent().getPackageName());
        assertTrue(google.getDataString(), google.getDataString().matches("geo:(40\\.78[0-9]*),(-73\\.9[0-9]*)\\?q=\\1,\\2"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "hello://123 BROADWAY , Manhattan, New York");
        press(AlertDialog.BUTTON_NEGATIVE);
        String geo = google.getData().getSchemeSpecificPart();
        assertEquals("waze://?ll=" + geo.substring(0, geo.indexOf('?')), waitForStarted(activity).getDataString());

        // A tel link goes straight to the dialer, with no dialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5555550100");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5555550100", dial.getDataString());
    }

    private EditText radiusDialog(MainActivity activity) {
        tap(activity, 2);
        // Row 2 opens the radius dialog, and the text field is the first child of its view.
        return (EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
    }

    @Test
    public void radiusIsStoredOnlyWhenTheServerTakesIt() throws Exception {
        ObvelixSession session = signIn("101");
        session.setRadius("1000");
        MainActivity activity = main();
        EditText input = radiusDialog(activity);
        assertEquals("1000", input.getText().toString());
        // A value the server takes reaches the session only after the answer comes back, which is
        // why the test waits.
        input.setText("7920");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> session.getRadius().equals("7920"));
        assertEquals("7920", server("101", "radius"));

        // A value the server refuses shows Error and leaves the stored radius unchanged.
        radiusDialog(activity).setText("far");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("7920", session.getRadius());

        // An empty value is refused before any request is made.
        radiusDialog(activity).setText("");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please enter the radius value", ShadowToast.getTextOfLatestToast());

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network no request is made, and the radius stays at 7920.
        shadowOf(network).setActiveNetworkInfo(null);
        radiusDialog(activity).setText("500");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.Internet_Error), ShadowToast.getTextOfLatestToast());
        assertEquals("7920", session.getRadius());
    }

    @Test
    public void notificationTypeIsStoredAndSent() throws Exception {
        ObvelixSession session = signIn("102");
        session.setType("1");
        MainActivity activity = main();
        // Row 5 opens the type dialog; with type 1 stored, the second box of its first row starts
        // unchecked.
        tap(activity, 5);
        ViewGroup boxes = (ViewGroup) shadowOf(dialog()).getView();
        CheckBox perCall = (CheckBox) ((ViewGroup) boxes.getChildAt(0)).getChildAt(1);
        assertFalse(perCall.isChecked());
        // The log length is taken before the click, so only entries caused by it are read.
        int mark = serverLog(0).length();
        perCall.performClick();
        // The session changes on the click itself, before any answer arrives.
        assertEquals("0", session.getType());
        // The log must show type 0 sent for unit 102, and no type 1 may appear after the mark.
        waitFor(() -> serverLog(mark).contains("/updateusertype_android.php 102 {\"type\": \"0\"}"));
        assertFalse(serverLog(mark), serverLog(mark).contains("{\"type\": \"1\"}"));
    }

    @Test
    public void locationIsSentWhenPermittedAndKnown() throws Exception {
        signIn("101");
        MainActivity activity = main();
        // Row 6 sends the location; without permission it only requests it, fine location first.
        tap(activity, 6);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission but no cached fix, the not-known dialog appears and nothing is sent.
        tap(activity, 6);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("location is not known"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7484);
        here.setLongitude(-73.9857);
        // A GPS fix makes the third tap post it, and the server must then hold the same numbers as
        // text.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        tap(activity, 6);
        waitFor(() -> server("101", "lat").equals("40.7484") && server("101", "lng").equals("-73.9857"));
    }

    @Test
    public void mapMarksEachCallAndOpensTheStoredMapApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("101");
        MainActivity activity = main();
        // Row 3 opens the calls map, held in a child SupportMapFragment.
        tap(activity, 3);
        Fragment frag = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        SupportMapFragment mapFragment = (SupportMapFragment) frag.getChildFragmentManager().findFragmentById(R.id.map);
        // The map fragment's view is read as one text line per marker: address, coordinates in
        // brackets, then colour.
        ViewGroup lines = (ViewGroup) mapFragment.getView();
        waitFor(() -> lines.getChildCount() == 5);
        String markers = "";
        for (int i = 0; i < 5; i++) {
            markers += ((TextView) lines.getChildAt(i)).getText() + "\n";
        }
        assertTrue(markers, markers.matches("(?s).*123 BROADWAY , Manhattan, New York \\(40\\.78[0-9]*, -73\\.9[0-9]*\\) green.*"));
        assertTrue(markers, markers.matches("(?s).*45 ATLANTIC AVE , Borough, New York \\(40\\.65[0-9]*, -73\\.9[0-9]*\\) red.*"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one counts
        // the word green: three of the five markers.
        assertEquals(3, markers.split("green", -1).length - 1);

        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        idle();
        // With fine location granted at the start, my-location is on, and the right toolbar button
        // then turns it off.
        assertTrue(map[0].isMyLocationEnabled());
        activity.findViewById(R.id.imageButtonRight).performClick();
        assertFalse(map[0].isMyLocationEnabled());

        TextView first = (TextView) lines.getChildAt(0);
        // Takes the bracketed coordinates, e.g. (lat, lng) becomes lat,lng, to match the ll value.
        String point = first.getText().toString().replaceAll(".*\\((.*), (.*)\\).*", "$1,$2");
        shadowOf(activity).getNextStartedActivity();
        first.performClick();
        // Choosing the negative button stores waze as the default map, so a later tap on another
        // marker opens that scheme at once.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("waze", ObvelixSession.getInstance(app).getDefaultMap());
        assertEquals("waze://?ll=" + point, shadowOf(activity).getNextStartedActivity().getDataString());
        ((TextView) lines.getChildAt(4)).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("waze://?ll="));
    }

    @Test
    public void crashReportIsWrittenPostedAndHandedOn() throws Exception {
        // With the default cleared, MainActivity installs a new handler, and a second activity
        // must keep that same one.
        Thread.setDefaultUncaughtExceptionHandler(null);
        main();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof TopExceptionHandler);
        main();
        assertEquals(installed, Thread.getDefaultUncaughtExceptionHandler());

        Throwable[] handedOn = new Throwable[1];
        // The handler built below captures this default, so handedOn proves the exception was
        // passed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);

        File file = File.createTempFile("crash", ".txt");
        RuntimeException crash = new RuntimeException("crash-" + System.nanoTime());
        // Called directly on the test thread; the unique message ties the file, the server log and
        // the handed-on exception to this one call.
        new TopExceptionHandler(file.getPath(), "http://api.example/crash.php", app)
                .uncaughtException(Thread.currentThread(), crash);
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(crash.getMessage()));
        // The server's log already has the report because the handler waits up to 10 seconds for
        // the post.
        assertTrue(new String(Files.readAllBytes(Paths.get("stubs/run/crash.log"))).contains(crash.getMessage()));
        assertEquals(crash, handedOn[0]);
    }
}
