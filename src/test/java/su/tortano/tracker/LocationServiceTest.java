/*
 * Runs LocationService under Robolectric against loopback receivers: a UDP socket on 5353 and an
 * HTTP server on 80 whose handler queues each POST body and answers with the current httpCode.
 * Points are kept as a JSON array string in the default shared preferences; tests seed them with
 * store and read them with stored, and they feed simulated GPS fixes through the shadow
 * LocationManager and the main looper. Together the tests pin down sending, keeping points when a
 * send fails, the cap at 101 points, the poll, and what stopping the service releases.
 */
package su.tortano.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Holds at most 10 bodies, and the handler uses add, which throws once ten unread bodies are
     * waiting.
     */
    private final BlockingQueue<String> posts = new ArrayBlockingQueue<>(10);
    private DatagramSocket udp;
    private HttpServer http;
    /**
     * The server thread reads this at each request, so a test can change the answer between fixes.
     */
    private int httpCode = 200;
    private ServiceController<LocationService> controller;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both receivers sit on fixed loopback ports, so a port that is already in use makes setUp
        // fail for every test.
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5353));
        // Five seconds bounds each receiveUdp, so a missing datagram fails with
        // SocketTimeoutException instead of hanging.
        udp.setSoTimeout(5000);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        http.createContext("/send_location/v2/1", exchange -> {
            int code = httpCode;
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 tells the JDK server that no response body follows.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        http.start();
    }

    @After
    public void tearDown() {
        udp.close();
        http.stop(0);
    }

    private LocationService start() {
        // The controller is kept so that a test can later send another start command or destroy
        // the service.
        controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static Location fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        // Both the wall clock and the elapsed-realtime clock are set to now, so the fix reads as
        // fresh.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void gps(Location location) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // idle runs only what is already due on the paused main looper, such as the location
        // callback, and leaves delayed tasks waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray stored() throws Exception {
        return new JSONArray(prefs.getString("local_geo_locations", "[]"));
    }

    private void store(int count, long timestamp) throws Exception {
        JSONArray points = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Point i gets latitude 45 + i/1000 and timestamp timestamp - count + i. With count 4
            // and timestamp 1000, the stamps run from 996 to 999, one second apart, all older than
            // a fix taken now.
            points.put(new LocalGeoLocation(45 + i / 1000.0, 7, 100, timestamp - count + i).getJSONObject());
        }
        prefs.edit().putString("local_geo_locations", points.toString()).commit();
    }

    private String receiveUdp() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        udp.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /**
     * A body is the polyline, then a comma, then the pilot id; this method asserts the id and
     * returns how many points the polyline decodes to.
     */
    private static int pointsIn(String body, String pilotId) {
        assertEquals(pilotId, body.substring(body.lastIndexOf(',') + 1));
        return PolylineEncoderTest.decode(body.substring(0, body.lastIndexOf(','))).size();
    }

    private void awaitStored(int count) throws Exception {
        // Checks up to 100 times, 50 ms apart (about five seconds in all), and idles the looper
        // each round so results posted to the main thread can land.
        for (int i = 0; i < 100 && stored().length() != count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, stored().length());
    }

    @Test
    public void fixIsStoredAndSentOverUdpThenAllFiveOverHttp() throws Exception {
        prefs.edit().putString("pilot_id", "42").putString("username", "ivan").commit();
        // Four stored points plus the new fix make the five points that the HTTP post must carry.
        store(4, System.currentTimeMillis() / 1000);
        start();

        gps(fix(-33.8688197, 151.2092955, 58.5));

        String body = receiveUdp();
        assertEquals("42", body.substring(body.lastIndexOf(',') + 1));
        // The first point of the UDP datagram is the new fix itself, checked to 1e-7.
        double[] point = PolylineEncoderTest.decode(body.substring(0, body.lastIndexOf(','))).get(0);
        assertArrayEquals(new double[]{-33.8688197, 151.2092955, 58.5}, new double[]{point[0], point[1], point[2]}, 1e-7);
        assertEquals(5, pointsIn(posts.poll(5, TimeUnit.SECONDS), "42"));
        // Once the post succeeds, the stored list is emptied.
        awaitStored(0);
    }

    @Test
    public void pollStoresTheCurrentLocation() throws Exception {
        start();
        gps(fix(45.1, 7.2, 300));
        // One more second of looper time adds a second stored point from the poll, next to the
        // simulated fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, stored().length());
    }

    @Test
    public void withoutPilotIdFixIsStoredAndNothingSent() throws Exception {
        store(4, System.currentTimeMillis() / 1000);
        start();
        gps(fix(45.1, 7.2, 300));
        assertEquals(5, stored().length());
        // Half a second with no datagram is taken to mean nothing was sent over UDP.
        udp.setSoTimeout(500);
        try {
            fail("sent " + receiveUdp());
        } catch (SocketTimeoutException expected) {
        }
        assertNull(posts.poll());
    }

    @Test
    public void failedPostKeepsPointsAndALaterFixSendsAgain() throws Exception {
        prefs.edit().putString("pilot_id", "42").putString("username", "ivan").commit();
        store(4, System.currentTimeMillis() / 1000);
        httpCode = 500;
        LocationService service = start();
        gps(fix(45.1, 7.2, 300));
        assertNotNull(posts.poll(5, TimeUnit.SECONDS));

        httpCode = 200;
        String again = null;
        // Calls onLocationChanged directly, up to 50 times 100 ms apart, until a post arrives.
        // Because the failed points were kept and every call adds a fix, the post carries more
        // than five points.
        for (int i = 0; i < 50 && again == null; i++) {
            service.onLocationChanged(fix(45.2, 7.3, 310));
            again = posts.poll(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(pointsIn(again, "42") > 5);
        awaitStored(0);
    }

    @Test
    public void pastHundredPointsOneIsReplaced() throws Exception {
        // With 101 points already stored, the count stays at 101 after the fix, and the last slot
        // holds the fix's latitude.
        store(101, System.currentTimeMillis() / 1000);
        start();
        gps(fix(45.1, 7.2, 300));
        JSONArray points = stored();
        assertEquals(101, points.length());
        assertEquals(45.1, points.getJSONObject(100).getDouble("lat"), 1e-9);
    }

    @Test
    public void stoppingReleasesWakeLockAndUpdates() throws Exception {
        start();
        // Starting takes a wake lock. Destroying must release it and end location updates, so a
        // later fix stores nothing.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        gps(fix(45.1, 7.2, 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, stored().length());
    }

    @Test
    public void stoppingCancelsTheRestartAlarm() {
        // With is_running set in service_state, the service schedules a restart alarm within a
        // second, and destroy must cancel it.
        app.getSharedPreferences("service_state", Context.MODE_PRIVATE).edit().putBoolean("is_running", true).commit();
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        controller.destroy();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void startedAgainThenStoppedReleasesBothWakeLocksAndPolls() throws Exception {
        app.getSharedPreferences("service_state", Context.MODE_PRIVATE).edit().putBoolean("is_running", true).commit();
        start();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A second start command takes another wake lock, and a single destroy must release both
        // of them.
        controller.startCommand(0, 2);
        controller.destroy();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        gps(fix(45.1, 7.2, 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, stored().length());
    }
}
