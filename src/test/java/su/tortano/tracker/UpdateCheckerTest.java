/*
 * Tests the update check that MainActivity runs at startup, using an HTTPS server on loopback port
 * 443 that serves appJson at one fixed path with a key from target/stubs. AsyncTask work is made
 * to run inline, so the answer's dialog already exists when setup returns. startWith sets the
 * answer, builds an activity and returns the latest alert dialog, or null if none was shown.
 */
package su.tortano.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpsServer storage;
    private String appJson;

    @Before
    public void setUp() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The key store file has to exist before the tests run; otherwise setUp fails with
        // FileNotFoundException.
        try (FileInputStream in = new FileInputStream("target/stubs/storage.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only a server key is given; the null trust managers and random source fall back to the
        // JDK defaults.
        tls.init(keys.getKeyManagers(), null, null);
        storage = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        storage.setHttpsConfigurator(new HttpsConfigurator(tls));
        storage.createContext("/example-bucket/app.json", exchange -> {
            // appJson is read at each request, so every startWith can serve a different answer.
            byte[] body = appJson.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        storage.start();
        // The check runs at once, so that its answer is on the screen when the activity is set up.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        storage.stop(0);
    }

    private AlertDialog startWith(String json) {
        appJson = json;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clears any launches made during setup, so that only a launch caused by a button click is
        // seen later.
        shadowOf(app).clearNextStartedActivities();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void higherVersionOffersTheUpdate() {
        String json = "{\"latestVersionCode\": 8, \"url\": \"https://tracker.example/tracker-0.0.8.apk\"}";
        // Version 8 is above the one the app accepts as current, so the update dialog appears; its
        // negative button closes it without opening anything.
        AlertDialog later = startWith(json);
        assertEquals("Доступно обновление", shadowOf(later).getTitle().toString());
        click(later, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(later.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A new activity shows a fresh dialog, and its positive button opens the APK address from
        // the answer as a view intent.
        click(startWith(json), DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://tracker.example/tracker-0.0.8.apk", opened.getDataString());
    }

    @Test
    public void sameVersionOrBadAnswerOffersNothing() {
        // Version 7 counts as no update, and an HTML body does not parse as JSON; neither one
        // shows a dialog.
        assertNull(startWith("{\"latestVersionCode\": 7, \"url\": \"https://tracker.example/tracker-0.0.7.apk\"}"));
        assertNull(startWith("<html>not found</html>"));
    }

    @Test
    public void leavingBeforeTheAnswerOffersNothing() {
        List<Runnable> fetches = new ArrayList<>();
        // The fetches are collected instead of run, so the activity is destroyed before any answer
        // arrives; running them afterwards must not show a dialog.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        appJson = "{\"latestVersionCode\": 8, \"url\": \"https://tracker.example/tracker-0.0.8.apk\"}";
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        fetches.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
