/*
 * Checks the main screen under Robolectric: its start and link buttons, signing in through a view
 * link stored in the default preferences, the permission and settings prompts, and the start/stop
 * toggle. start builds and sets up the activity, then clears the list of started activities.
 * dialog finds a prompt by the title it shows.
 */
package su.tortano.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Setup can launch activities by itself, and without this getNextStartedActivity would
        // return those before any launch the test caused.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    @Test
    public void startShowsStartButtonAndLinkButton() {
        MainActivity activity = start();
        Button startStop = activity.findViewById(R.id.start_stop_button);
        // The label is compared as literal text, so changing the string resource breaks this
        // check.
        assertEquals("Start Service", startStop.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hyperlink_button).getVisibility());
    }

    private static AlertDialog dialog(String title) {
        // Matches on the appcompat alert title and skips dialogs that are dismissed or have no
        // such view. It returns null when nothing matches, so a prompt that never appeared fails
        // with NullPointerException at the click.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView titleView = shown.findViewById(androidx.appcompat.R.id.alertTitle);
            if (shown.isShowing() && titleView != null && title.contentEquals(titleView.getText())) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    @Test
    public void signInLinkStoresPilotAndShowsUserName() {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/?pilot_id=42&username=ivan")));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("42", prefs.getString("pilot_id", null));
        assertEquals("ivan", prefs.getString("username", null));
        assertEquals("ivan", ((TextView) activity.findViewById(R.id.username_text_view)).getText().toString());
        // Once a user is signed in, the link button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.hyperlink_button).getVisibility());
    }

    @Test
    public void linkWithoutUserNameStoresNothing() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/?pilot_id=42")));
        // A link without a username must leave pilot_id unset as well.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("pilot_id"));
    }

    @Test
    public void linkButtonOpensEnableLiveTracking() {
        MainActivity activity = start();
        activity.findViewById(R.id.hyperlink_button).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://tracker.example/enable_livetracking", opened.getDataString());
    }

    @Test
    public void permissionResultReachesTheFragment() {
        MainActivity activity = start();
        // The request code is taken from the activity's own last permission request, so the result
        // is routed back the way the system would route it.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // Fine location granted with coarse denied counts as not all granted: a toast appears and
        // the location settings hint becomes visible.
        activity.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Не все разрешения выданы", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_settings_text_view).getVisibility());

        // Accepting the prompt with this title leads to a background location request, and
        // granting that hides the hint again.
        dialog("Отправка геолокации").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, activity.findViewById(R.id.location_settings_text_view).getVisibility());
    }

    @Test
    public void promptsOpenTheirSettings() {
        // With GPS off, a GPS prompt shows up beside the battery one; each positive button opens
        // its own settings screen, checked in this order.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();

        dialog("Оптимизация батареи").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        dialog("Включите GPS").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void startStopButtonStartsAndStopsTheService() {
        MainActivity activity = start();
        Button startStop = activity.findViewById(R.id.start_stop_button);
        SharedPreferences state = app.getSharedPreferences("service_state", Context.MODE_PRIVATE);

        // The first click starts LocationService, sets is_running in the service_state preferences
        // and relabels the button.
        startStop.performClick();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(state.getBoolean("is_running", false));
        assertEquals("Stop Service", startStop.getText().toString());

        // Before the second click, the shadow ActivityManager reports the service as running. The
        // click then stops the service, clears is_running and restores the start label.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        startStop.performClick();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(state.getBoolean("is_running", true));
        assertEquals("Start Service", startStop.getText().toString());
    }
}
