/*
 * Base class for the Robolectric tests. It gives them the application, a quick way to put a
 * signed-in unit in the session, and helpers to build MainActivity, tap drawer rows and wait for
 * network answers. Server checks read state and log files under stubs/run, so those files must be
 * written by a server running beside the tests.
 */
package com.obvelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.obvelix.activities.MainActivity;
import com.obvelix.utils.ObvelixSession;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** What the tests share: a signed-in unit of the stand-in server (stubs/) and waiting for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the unit and a password of the form rescue plus the unit straight into the session,
     * e.g. unit 101 gets rescue101, the form the sign-in test treats as good. No login request is
     * made.
     */
    protected ObvelixSession signIn(String unit) {
        ObvelixSession session = ObvelixSession.getInstance(app);
        session.setUserName(unit);
        session.setPassword("rescue" + unit);
        return session;
    }

    protected MainActivity main() {
        // setup takes the activity through create, start and resume, so its first screen and any
        // startup requests are already under way.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps drawer entry pos, then lets the main thread run what it posted. */
    protected void tap(MainActivity activity, int pos) {
        ListView list = activity.findViewById(R.id.list_slidermenu);
        // Passes null as the view, so only the position and id reach the list's click listener.
        list.performItemClick(null, pos, pos);
        idle();
    }

    protected static void idle() {
        // Runs every task already queued on the paused main looper, which is how posted callbacks
        // and AsyncTask results get delivered here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background requests finish and their answers reach the main thread, for up to 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks up to 201 times with 50 ms sleeps in between, about 10 seconds in all. Each round
        // gives background threads real time, then drains the main looper.
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 200 && !ok; i++) {
            Thread.sleep(50);
            idle();
            ok = done.getAsBoolean();
        }
        assertTrue("timed out", ok);
    }

    protected Intent waitForStarted(android.app.Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it took. getNextStartedActivity consumes
        // intents, so the one returned is gone from the queue.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A value that the stand-in server keeps of one unit, "" while it has none. */
    protected static String server(String unit, String key) {
        try {
            String state = new String(Files.readAllBytes(Paths.get("stubs/run/state.json")));
            // Any failure, such as a missing file or an unknown unit, reads as "".
            return new JSONObject(state).getJSONObject(unit).optString(key);
        } catch (Exception e) {
            return "";
        }
    }

    /** What the stand-in server has logged (requests and the changes they make) after its first from chars. */
    protected static String serverLog(int from) {
        try {
            // from is a character offset, so a test first records serverLog(0).length() and later
            // reads only newer entries. An offset past the end throws and gives "".
            return new String(Files.readAllBytes(Paths.get("stubs/run/server.log"))).substring(from);
        } catch (Exception e) {
            return "";
        }
    }
}
