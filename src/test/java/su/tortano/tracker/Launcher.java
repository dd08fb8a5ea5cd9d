/*
 * Drives the app by hand instead of asserting anything. It builds MainActivity from a launcher or
 * a view intent, then walks the visible view tree and every dialog still showing and prints their
 * text. Given a fix, it then clicks start, builds the service from the intent that the click
 * queued, feeds it one GPS location and runs the main looper for a while before printing the
 * stored points preference.
 */
package su.tortano.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Starts the app under Robolectric, its Android host here, and prints what the screen shows:
//   mvn -q test -Dtest=Launcher [-Dlink="https://tracker.example/?pilot_id=42&username=ivan"] [-Dfix=45.9,6.87,1035]
// With a fix, it then presses the start button, runs the service that the app started and gives that fix to the GPS.
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws InterruptedException {
        // With no link property the activity starts as if from the home screen; with one, it
        // starts as if that link was opened, so its query values reach the app.
        String link = System.getProperty("link");
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The update check finishes before the screen is printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("== Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // A dismissed dialog stays in the shadow's list, so isShowing filters those out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== Dialog");
                print(dialog.getWindow().getDecorView());
            }
        }
        if (System.getProperty("fix") != null) {
            // The fix must be three comma-separated numbers (latitude, longitude, altitude); fewer
            // parts throw ArrayIndexOutOfBoundsException in track, and a part that is not a number
            // throws NumberFormatException.
            track(activity, System.getProperty("fix").split(","));
        }
    }

    private static void track(MainActivity activity, String[] fix) throws InterruptedException {
        activity.findViewById(R.id.start_stop_button).performClick();
        // Under Robolectric the click only records a start request, so here the service is built
        // and given its start command by hand.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(fix[0]));
        location.setLongitude(Double.parseDouble(fix[1]));
        location.setAltitude(Double.parseDouble(fix[2]));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Six one-second steps of the paused main looper, each followed by a real 300 ms sleep,
        // let delayed main-thread tasks run and let work off that thread catch up before the
        // preference is read; null is printed when nothing was stored.
        for (int second = 0; second < 6; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
        }
        System.out.println("== Stored: " + PreferenceManager.getDefaultSharedPreferences(activity).getString("local_geo_locations", null));
    }

    /**
     * Depth first, it prints only text views with non-empty text, and it skips a view that is not
     * VISIBLE together with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
