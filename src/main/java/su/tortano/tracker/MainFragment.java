/*
 * Main screen that checks location, battery-optimisation and permission requirements and lets the
 * user start or stop LocationService. onCreateView inflates the layout and starts the update
 * check. It requests missing permissions, stores pilot_id and username from the launching intent's
 * URI into default SharedPreferences, and wires the start/stop button. onResume brings the
 * button's label and colour back in line with whether the service is actually running, and prompts
 * again for GPS and background location. The button follows a live query of running services, not
 * the saved "is_running" flag, which this class writes but never reads. startStopButton is
 * assigned in onCreateView and must exist before onResume reads it.
 */
package su.tortano.tracker;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {

    /**
     * One request code serves both the initial batch request and the background-location request,
     * so onRequestPermissionsResult handles both in the same branch.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Request code passed to startActivityForResult when the battery-optimisation settings screen
     * is opened.
     */
    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 100;
    /**
     * Assigned in onCreateView. The click listener and onResume both use it, and fragment order
     * guarantees onCreateView runs before onResume.
     */
    private Button startStopButton;

    /**
     * Checked as a group in onCreateView and onResume and requested together.
     * ACCESS_BACKGROUND_LOCATION is kept out of this list and is requested only from the prompt
     * that onResume shows.
     */
    private static String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Runs on every return to the screen. It first matches the button to the real service state,
     * then prompts for background location on API 29+ and for GPS if they are missing. The button
     * is enabled only when all REQUIRED_PERMISSIONS and background location are granted and both
     * stored user values exist; otherwise its enabled state is left as it was.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isMyServiceRunning()) {
            Sentry.captureMessage("Service is running");
            startStopButton.setText("Stop Service");
            startStopButton.setBackgroundColor(getResources().getColor(com.google.android.material.R.color.cardview_dark_background));
        } else {
            Sentry.captureMessage("Service is not running");
            startStopButton.setText("Start Service");
            startStopButton.setBackgroundColor(getResources().getColor(R.color.teal_200));
        }

        // Below API 29 this result is not relied on: further down, it is forced to true when the
        // rest of the permissions are granted.
        int permissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        boolean backgroundLocationPermissionGranted = permissionState == PackageManager.PERMISSION_GRANTED;
        // Hides the settings hint once background access is granted. The branch below shows it
        // again on API 29+ while the permission is still missing.
        if(backgroundLocationPermissionGranted) getView().findViewById(R.id.location_settings_text_view).setVisibility(View.GONE);

        // Проверка на версию SDK и разрешения

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !backgroundLocationPermissionGranted) {
            Sentry.captureMessage("Background location permission not granted");
            // background location permission
            showBackgroundLocationPrompt();
            // The hint stays visible until onRequestPermissionsResult sees a full grant or a later
            // onResume finds the permission granted.
            View settingsTextView = getView().findViewById(R.id.location_settings_text_view);
            settingsTextView.setVisibility(View.VISIBLE);
        }

        // GPS
        if (!isGpsEnabled()) {
            Sentry.captureMessage("GPS is not enabled");
            // Shown on every resume while GPS is off, including after coming back from the
            // settings screen it opened with GPS still off.
            showGPSEnablePrompt();
        }

        // Проверяем статус каждого разрешения
        boolean permissionsGranted = true;
        // Stops at the first missing permission, because one denial is enough to skip enabling the
        // button.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                break;
            }
        }
        // Before API 29 background access comes with foreground location, so a full grant of the
        // set counts as granting it.
        if(permissionsGranted && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) backgroundLocationPermissionGranted = true;
        if (permissionsGranted && backgroundLocationPermissionGranted) {
            // Разрешения получены

            // Обновляем статус кнопок

            List<String> data = loadFromSharedPreferences();
            // loadFromSharedPreferences always returns exactly two entries, so both indexes are in
            // range. Either entry may be null, which leaves the button unchanged.
            boolean hasUserData = data.get(0) != null && data.get(1) != null;
            startStopButton.setEnabled(hasUserData);
        }
    }


    /**
     * Public no-argument constructor, which the framework needs when it recreates the fragment.
     */
    public MainFragment() {
    }

    /**
     * Builds the view and runs setup. The permission request and the battery prompt fire every
     * time the view is created, not only on first launch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // Runs asynchronously; any update dialog appears later, on the activity.
        UpdateChecker.checkForUpdates(getActivity());

        boolean permissionsGranted = true;
        for (String permission : REQUIRED_PERMISSIONS) {
            // The same all-or-nothing check as in onResume, stopping at the first denied
            // permission.
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && permission.equals(Manifest.permission.FOREGROUND_SERVICE))) {
                permissionsGranted = false;
                break;
            }
        }

        // The whole array is requested, including entries already granted. The answer arrives in
        // onRequestPermissionsResult under PERMISSIONS_REQUEST_CODE.
        if (!permissionsGranted) {
            Sentry.captureMessage("Not all permissions granted");
            // Запрашиваем разрешения, если их нет
            requestPermissions(REQUIRED_PERMISSIONS, PERMISSIONS_REQUEST_CODE);
        }

        // The prompt appears on each view creation for as long as the app is still subject to
        // battery optimisation.
        if (!isIgnoringBatteryOptimizations()) {
            showBatteryOptimizationPrompt();
        }


        // Must be assigned before the listener and the state sync below use it.
        startStopButton = view.findViewById(R.id.start_stop_button);



        // A launch URI such as ...?pilot_id=7&username=u1 stores both values. A URI missing either
        // parameter stores nothing, and earlier stored values are kept.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            // Logs the full URI, query values included.
            Log.d("MainActivity", "Data: " + data);
            if (data != null) {
                String pilotId = data.getQueryParameter("pilot_id");
                String username = data.getQueryParameter("username");
                if (pilotId != null && username != null) {
                    // apply() writes to disk in the background but updates the in-memory
                    // preferences at once, so the load just below already sees the new values.
                    saveToSharedPreferences(pilotId, username);
                }
            }
        }

        // Index 0 is pilot_id and index 1 is username.
        List<String> data = loadFromSharedPreferences();
        boolean hasUserData = data.get(0) != null && data.get(1) != null;
        String username = data.get(1);

        TextView usernameTextView = view.findViewById(R.id.username_text_view);
        Button hyperlinkButton = view.findViewById(R.id.hyperlink_button);

        // With stored data the link button is hidden and disabled and the username is shown.
        // Without it, the link button keeps its layout visibility and opens the enable page.
        if (hasUserData) {
            // Если данные есть, скрываем кнопку и выводим имя пользователя
            hyperlinkButton.setVisibility(View.GONE);
            hyperlinkButton.setEnabled(false);
            usernameTextView.setText(username);
        } else {
            // Если данных нет, настраиваем кнопку на открытие ссылки

            hyperlinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the fixed page to whatever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/enable_livetracking"));
                    startActivity(intent);
                }
            });
        }

        // Decides by asking the system whether LocationService is running at click time, not by
        // the button label. A service stopped elsewhere is therefore started again rather than
        // stopped a second time.
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isMyServiceRunning()) {
                    Intent locationServiceIntent = new Intent(getActivity(),LocationService.class);
                    getActivity().stopService(locationServiceIntent);
                    // Records the new state after stopService is called; nothing in this class
                    // reads "is_running" back.
                    saveServiceStateToPreferences(false);
                    Log.d("MainActivity", "Service stopped");
                    Sentry.captureMessage("Service is not running");
                    startStopButton.setText("Start Service");
                    startStopButton.setBackgroundColor(getResources().getColor(R.color.teal_200));
                } else {
                    Intent locationServiceIntent = new Intent(getActivity(),LocationService.class);
                    // The button switches to its Stop look straight away, before the service has
                    // actually started.
                    getActivity().startService(locationServiceIntent);
                    saveServiceStateToPreferences(true);
                    Log.d("MainActivity", "Service started");
                    Sentry.captureMessage("Service is running");
                    startStopButton.setText("Stop Service");
                    startStopButton.setBackgroundColor(getResources().getColor(com.google.android.material.R.color.cardview_dark_background));
                }
            }
        });

        // Initial sync of label and colour. onResume and the click listener repeat the same pairs,
        // so all three places must change together.
        if (isMyServiceRunning()) {
            Sentry.captureMessage("Service is running");
            startStopButton.setText("Stop Service");
            startStopButton.setBackgroundColor(getResources().getColor(com.google.android.material.R.color.cardview_dark_background));
        } else {
            Sentry.captureMessage("Service is not running");
            startStopButton.setText("Start Service");
            startStopButton.setBackgroundColor(getResources().getColor(R.color.teal_200));
        }

        return view;
    }




    /**
     * Uses a separate "service_state" file, not the default preferences that hold the user data.
     */
    private void saveServiceStateToPreferences(boolean isRunning) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("service_state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_running", isRunning);
        editor.apply();
    }



    /**
     * Only the GPS provider counts; network-based location being on does not satisfy this check.
     */
    private boolean isGpsEnabled() {
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Opens the system location settings. Coming back triggers onResume, which checks again and
     * may show this dialog once more.
     */
    private void showGPSEnablePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Включите GPS");
        builder.setMessage("Чтобы приложение работало в фоне, необходимо включить GPS");
        builder.setPositiveButton("Открыть настройки", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivity(intent);
            }
        });
        builder.setNegativeButton("Отмена", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The positive button requests ACCESS_BACKGROUND_LOCATION with the shared request code, so the
     * result goes through onRequestPermissionsResult. Cancel just closes the dialog.
     */
    private void showBackgroundLocationPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Отправка геолокации");
        builder.setMessage("Чтобы приложение работало в фоне, необходимо разрешить доступ к геолокации в течении всего времени");
        builder.setPositiveButton("Открыть настройки", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSIONS_REQUEST_CODE);
            }
        });
        builder.setNegativeButton("Отмена", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A third, neutral button is added only when the manufacturer string equals "samsung",
     * ignoring case.
     */
    private void showBatteryOptimizationPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Оптимизация батареи");
        builder.setMessage("Чтобы приложение работало в фоне, необходимо отключить оптимизацию батареи для него.");
        builder.setPositiveButton("Открыть настройки", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // Opens the system-wide battery optimisation list, where the user must find this
                // app themselves.
                startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            }
        });
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            builder.setNeutralButton("Open Samsung Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openSamsungBatterySettings();
                }
            });
        }
        builder.setNegativeButton("Отмена", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Tries two Samsung battery activity components in turn on the same Intent, changing only its
     * component. If both launches throw, it shows a dialog telling the user to go there by hand.
     */
    private void openSamsungBatterySettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
        try {
            startActivity(intent);
        } catch (Exception e) {
            //fallback to the alternative Samsung package
            intent.setClassName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity");
            try {
                startActivity(intent);
            } catch (Exception ex) {
                //Handle if still not successful
                showErrorOpeningSamsungSettings();
            }
        }
    }

    private void showErrorOpeningSamsungSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Error");
        builder.setMessage("Couldn't open Samsung settings. Please navigate to your device's battery optimization settings manually.");
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True when the app is already exempt, in which case onCreateView shows no prompt.
     */
    private boolean isIgnoringBatteryOptimizations() {
        String packageName = getActivity().getPackageName();
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Writes both keys into the default preferences, the same store loadFromSharedPreferences
     * reads, overwriting any earlier values.
     */
    private void saveToSharedPreferences(String pilotId, String username) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pilot_id", pilotId);
        editor.putString("username", username);
        editor.apply();
    }

    /**
     * Always returns two entries in fixed order, pilot_id then username, each null when not
     * stored.
     */
    private List<String> loadFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String pilotId = sharedPreferences.getString("pilot_id", null);
        String username = sharedPreferences.getString("username", null);
        List<String> result = new ArrayList<>();
        result.add(pilotId);
        result.add(username);

        return result;
    }

    /**
     * Integer.MAX_VALUE puts no cap on how many services are listed, and matching is by fully
     * qualified class name. Newer Android versions list only the caller's own services, which is
     * all this check needs.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles both the initial batch and the single background-location request. Any denial shows
     * a toast; a full grant hides the settings hint. The button's enabled state is not touched
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                // Prints each permission with its result, where 0 means granted and -1 denied.
                System.out.println(String.join(" ",permissions[i], String.valueOf(grantResults[i])));
            }

            boolean permissionsGranted = true;
            // Unlike the earlier loops this one does not break, but the outcome is the same: any
            // denial leaves the flag false.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && permissions[i].equals(Manifest.permission.FOREGROUND_SERVICE))) {
                    permissionsGranted = false;
                }
            }
            if (!permissionsGranted) {
                Sentry.captureMessage("Permissions not granted after request");
                Toast.makeText(getActivity(), "Не все разрешения выданы", Toast.LENGTH_LONG).show();
            } else {
                // Also hides the hint when the only request answered was the background-location
                // one.
                getView().findViewById(R.id.location_settings_text_view).setVisibility(View.GONE);
                Sentry.captureMessage("Permissions granted after request");
                // Все разрешения получены
            }
        } else {
            // Other request codes fall through to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
