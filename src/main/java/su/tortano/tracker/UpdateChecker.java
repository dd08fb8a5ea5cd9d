/*
 * Fetches a JSON file from a fixed URL on a background thread. If its latestVersionCode is greater
 * than the installed versionCode, it shows a dialog that opens the JSON's url field.
 * checkForUpdates starts a CheckUpdateTask. doInBackground downloads and parses, returning null on
 * any I/O or JSON error. onPostExecute then compares versions on the main thread and shows the
 * dialog only while the activity is neither finishing nor destroyed.
 */
package su.tortano.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    private static final String TAG = "UpdateChecker";
    private static final String JSON_URL = "https://storage.yandexcloud.net/example-bucket/app.json";

    public static void checkForUpdates(Activity activity) {
        new CheckUpdateTask(activity).execute(JSON_URL);
    }

    private static class CheckUpdateTask extends AsyncTask<String, Void, JSONObject> {

        private Activity activity;

        CheckUpdateTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Joins lines without separators, which leaves JSON content intact. An HTTP error status
         * makes getInputStream throw IOException, which ends in null.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                StringBuilder stringBuilder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } finally {
                    // Disconnects whether or not reading succeeded.
                    urlConnection.disconnect();
                }

                return new JSONObject(stringBuilder.toString());

            } catch (IOException | JSONException e) {
                Log.e(TAG, "Error fetching JSON", e);
            }
            return null;
        }

        /**
         * Null from doInBackground means no dialog. Missing keys or an unknown package name are
         * logged and otherwise ignored.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            if (json != null) {
                try {
                    int latestVersionCode = json.getInt("latestVersionCode");
                    String url = json.getString("url");
                    int currentVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    // The comparison is strictly greater, so an equal version shows nothing. The
                    // activity checks keep the dialog off a closing window.
                    if (latestVersionCode > currentVersionCode && !activity.isFinishing() && !activity.isDestroyed()) {
                        promptUpdate(activity, url);
                    }
                } catch (JSONException | PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "Error parsing JSON or getting current version code", e);
                }
            }
        }

        /**
         * The install button hands the URL to any ACTION_VIEW handler; the other button only
         * dismisses.
         */
        private void promptUpdate(Activity activity, String url) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Доступно обновление");
            builder.setMessage("Пожалуйста, установите новую версию приложения");
            builder.setPositiveButton("Установить", (dialog, which) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            });
            builder.setNegativeButton("Потом", (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }
}
