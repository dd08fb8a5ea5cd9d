package su.tortano.tracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements LocationListener {
    private static final String TAG = "LocationService";
    private FusedLocationProviderClient fusedLocationClient;

    private AlarmManager alarmManager;
    private static PowerManager.WakeLock cpuWakeLock;

    private Handler handler;
    private static final int INTERVAL = 1000; // 1 second

    private static AtomicInteger mutex = new AtomicInteger(0);

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            CurrentLocationRequest.Builder currentLocationRequestBuilder = new CurrentLocationRequest.Builder();
            currentLocationRequestBuilder.setDurationMillis(10000);
            currentLocationRequestBuilder.setMaxUpdateAgeMillis(10000);
            currentLocationRequestBuilder.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            CurrentLocationRequest currentLocationRequest = currentLocationRequestBuilder.build();

            fusedLocationClient.getCurrentLocation(currentLocationRequest, null)
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                Log.d(TAG, "Location: " + location.toString());
                                sendLocationToAPI(location.getLatitude(), location.getLongitude(), location.getAltitude());
                            } else Log.d(TAG, "Location is null");
                        }
                    });
            if (getServiceStateFromPreferences()) {
                Intent intent = new Intent(LocationService.this, LocationService.class);
                PendingIntent pendingIntent = PendingIntent.getService(LocationService.this, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20000, pendingIntent);
                // Set another message to be posted after the same delay time
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    private boolean getServiceStateFromPreferences() {
        SharedPreferences prefs = getSharedPreferences("service_state", MODE_PRIVATE);
        return prefs.getBoolean("is_running", false);
    }
    @Override
    public void onDestroy() {
        if (cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
        handler.removeCallbacks(runnable);
        alarmManager.cancel(PendingIntent.getService(this, NOTIFICATION_ID, new Intent(this, LocationService.class), PendingIntent.FLAG_IMMUTABLE));
        fusedLocationClient.removeLocationUpdates(this);
    }

    private static final String CHANNEL_ID = "MyServiceChannel";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Initialize location client
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Request location updates
        // Set up location request
        LocationRequest.Builder locationRequestBuilder = new LocationRequest.Builder(Long.MAX_VALUE);
        locationRequestBuilder.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequestBuilder.setIntervalMillis(INTERVAL);
        locationRequestBuilder.setDurationMillis(2 * INTERVAL);
        LocationRequest locationRequest = locationRequestBuilder.build();
        Log.d(TAG, "requestLocationUpdates");
        fusedLocationClient.requestLocationUpdates(locationRequest, this, Looper.getMainLooper());

        // Stop the poll of a previous start, create new handler and runnable
        if (handler != null) handler.removeCallbacks(runnable);
        handler = new Handler(getMainLooper());
        handler.postDelayed(runnable, INTERVAL);

        // Create new alarm manager
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Create new wake lock, releasing the one that a previous start holds
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:gps_service");
        cpuWakeLock.acquire();

        // Create notification channel for API 26+
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(CHANNEL_ID, "My Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        // Create notification for foreground service
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("My Service")
                .setContentText("Running in the background...")
                .setSmallIcon(R.drawable.ic_launcher_background);

        Notification notification = notificationBuilder.build();
        startForeground(NOTIFICATION_ID, notification);

        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Handle location update
        Log.d(TAG, "Location changed: " + location.toString());
        sendLocationToAPI(location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not used in this example
        Log.d(TAG, "onBind");
        return null;
    }

    private static int MAX_LOCATIONS_COUNT = 100;

    private List<LocalGeoLocation> removeRandomLocationAndAppend(List<LocalGeoLocation> locationsList, LocalGeoLocation location) {
        if (locationsList.size() == 0) {
            locationsList.add(location);
            return locationsList;
        }
        int randomIndex = (int) (Math.random() * locationsList.size());
        locationsList.remove(randomIndex);
        locationsList.add(location);
        return locationsList;
    }

    private void sendLocationToAPI(final double latitude, final double longitude, double altitude) {

        List<LocalGeoLocation> localGeoLocations = getSavedLocalGeoLocations();
        if (localGeoLocations == null) {
            Log.d(TAG, "No local geo locations found");
        }
        LocalGeoLocation localGeoLocation = new LocalGeoLocation(latitude, longitude, altitude, System.currentTimeMillis() / 1000);

        if (localGeoLocations.size() > MAX_LOCATIONS_COUNT) {
            localGeoLocations = removeRandomLocationAndAppend(localGeoLocations, localGeoLocation);
        } else {
            localGeoLocations.add(localGeoLocation);
        }

        saveLocalGeoLocations(localGeoLocations);

        List<String> credentials = loadFromSharedPreferences();
        if (credentials == null) {
            Log.d(TAG, "No credentials found");
            return;
        }

        String userId = credentials.get(0);
        if (userId == null || userId.length() == 0) {
            Log.d(TAG, "No pilot ID found");
            return;
        }

        List<LocalGeoLocation> lastGeoLocation = new ArrayList<>();

        lastGeoLocation.add(localGeoLocation);

        String data = PolylineEncoder.encodePolylineWithAltitudeAndTime(lastGeoLocation);

        Log.d(TAG, "Sending location to API with UDP: " + "data=" + data + "&pilot_id=" + userId);
        new NetworkTask(data, userId)
                .sendLocationDataOverUDP()
                .thenRun(() -> Log.d(TAG, "Task completed."))
                .exceptionally(ex -> {
                    Log.e(TAG, "Error in task.", ex);
                    return null;
                });

        if (localGeoLocations.size() < 5) return;
        if (mutex.get() > 0) return;

        data = PolylineEncoder.encodePolylineWithAltitudeAndTime(localGeoLocations);

        Log.d(TAG, "Sending location to API: " + "data=" + data + "&pilot_id=" + userId);
        Log.d(TAG, "Count of locations: " + localGeoLocations.size());

        NetworkTask networkTask = new NetworkTask(data, userId);
        mutex.set(1);
        networkTask.send()
                .thenRunAsync(() -> {
                    Log.d(TAG, "Task completed.");
                    List<LocalGeoLocation> actualLocalGeoLocations = getSavedLocalGeoLocations();
                    // find first point with timestamp > localGeoLocation.getTimestamp()
                    int upperRange = -1;
                    for (int i = 0; i < actualLocalGeoLocations.size(); i++) {
                        if (actualLocalGeoLocations.get(i).getTimestamp() > localGeoLocation.getTimestamp()) {
                            upperRange = i;
                            break;
                        }
                    }
                    Log.d(TAG, "Upper range: " + upperRange);
                    if (upperRange != -1) {
                        List<LocalGeoLocation> newLocalGeoLocations = actualLocalGeoLocations.subList(upperRange, actualLocalGeoLocations.size());
                        saveLocalGeoLocations(newLocalGeoLocations);
                    } else {
                        saveLocalGeoLocations(new ArrayList<>());
                    }
                    mutex.set(0);
                }, ContextCompat.getMainExecutor(this))
                .exceptionally(ex -> {
                    Log.e(TAG, "Error in task.", ex);
                    mutex.set(0);
                    return null;
                });
    }

    private List<String> loadFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String pilotId = sharedPreferences.getString("pilot_id", null);
        String username = sharedPreferences.getString("username", null);
        List<String> result = new ArrayList<>();
        result.add(pilotId);
        result.add(username);
        return result;
    }

    synchronized private void saveLocalGeoLocations(List<LocalGeoLocation> location) {
        // read list of local geo locations as json array and save it to shared preferences
        JSONArray jsonArray = new JSONArray();
        for (LocalGeoLocation localGeoLocation : location) {
            try {
                jsonArray.put(localGeoLocation.getJSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("local_geo_locations", jsonArray.toString());
        editor.apply();
    }

    private List<LocalGeoLocation> getSavedLocalGeoLocations() {
        // read list of local geo locations from shared preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String jsonArrayString = sharedPreferences.getString("local_geo_locations", null);
        List<LocalGeoLocation> localGeoLocations = new ArrayList<>();
        if (jsonArrayString == null) {
            return localGeoLocations;
        }
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                LocalGeoLocation localGeoLocation = new LocalGeoLocation(
                        jsonObject.getDouble("lat"),
                        jsonObject.getDouble("lon"),
                        jsonObject.getDouble("alt"),
                        jsonObject.getLong("dt")
                );
                localGeoLocations.add(localGeoLocation);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return localGeoLocations;
    }

    private static class NetworkTask {
        private String Data;
        private String UserID;
        InetAddress serverAddress;

        NetworkTask(String Data, String UserID) {
            this.Data = Data;
            this.UserID = UserID;
        }

        CompletableFuture<Void> send() {
            return CompletableFuture.runAsync(() -> {
                int startTime = (int) System.currentTimeMillis();
                try {
                    URL url = new URL("http://live.tracker.example/send_location/v2/1");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Host", "live.tracker.example");
                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                    writer.write(Data);
                    writer.write(",");
                    writer.write(UserID);
                    writer.flush();

                    int responseCode = connection.getResponseCode();
                    if (responseCode != 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        Log.d(TAG, "Error sending location to API: " + sb.toString());
                        throw new RuntimeException("Error sending location to API: " + sb.toString());
                    } else {
                        Log.d(TAG, "Location sent to API");
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException("Error sending location to API: " + e.toString());
                }
                int endTime = (int) System.currentTimeMillis();
                Log.d(TAG, "Time spent sending location to API: " + (endTime - startTime) + " ms");
            });
        }

        public CompletableFuture<Void> sendLocationDataOverUDP() {
            return CompletableFuture.runAsync(() -> {
                int startTime = (int) System.currentTimeMillis();
                try (DatagramSocket socket = new DatagramSocket()) {
                    if (serverAddress == null)
                        serverAddress = InetAddress.getByName("live.tracker.example");
                    String locationData = Data + "," + UserID;
                    byte[] data = locationData.getBytes();
                    DatagramPacket packet = new DatagramPacket(data, data.length, serverAddress, 5353);
                    socket.send(packet);
                    Log.d(TAG, "Location data sent to API over UDP");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Error sending location data to API over UDP: " + e.getMessage());
                    throw new RuntimeException("Error sending location data to API over UDP: " + e.getMessage());
                }
                int endTime = (int) System.currentTimeMillis();
                Log.d(TAG, "Time spent sending location data to API over UDP: " + (endTime - startTime) + " ms");
            });
        }

    }
}
