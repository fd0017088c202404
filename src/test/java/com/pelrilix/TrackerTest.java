/*
 * Before each test, a JVM-wide ProxySelector is installed. It sends loopback URLs directly and
 * every other URL to an HTTP proxy on a port that was just freed, recording each URL in sent and
 * each refused connect in failed. The previous selector is restored afterwards. The tests then
 * start tracking from the landing activity, the tracker singleton or its controller. They check
 * the recorded URLs, the values kept in Preference, and whether a CONNECTIVITY_ACTION receiver is
 * registered. Answers from the server are produced only by a loopback HttpServer, whose requests
 * skip the recording.
 */
package com.pelrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.dortafen.snappetize.TestSupport;
import com.dortafen.snappetize.activities.welcome.NewLandingPageActivity;
import com.pelrilix.sdk.controller.OptimiseTrackerController;
import com.pelrilix.sdk.model.OptimiseTrackerModel;
import com.pelrilix.sdk.tracker.OptimiseAppTracker;
import com.pelrilix.sdk.tracker.Preference;
import com.pelrilix.utils.network.HttpClientConnection;
import com.pelrilix.utils.network.ServiceRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tracker module. The tracking server is never reached: every request for another host goes to a
 * closed local port (a dead proxy, which plays "no network") and is recorded here with its full URL.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * Prefix that each recorded request URL is checked against, followed by the method name and
     * its query.
     */
    private static final String TRACK = "https://track.tracking-service.example/mobileapptracking/TrackingService.svc/";

    /**
     * The selector is called on whatever thread opens the connection while the test thread polls
     * these lists, and copy-on-write lists allow that without locking.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final List<String> failed = new CopyOnWriteArrayList<>();
    /**
     * The default selector is JVM-wide, so it is kept here and put back in tearDown; otherwise
     * later tests would keep using the dead proxy.
     */
    private ProxySelector saved;
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        int deadPort;
        // Port 0 picks a free port; closing the socket leaves nothing listening there, so every
        // connect through the proxy is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        final Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", deadPort));
        saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Loopback is neither proxied nor recorded, so the local HttpServer in the answer
                // test can be reached and does not add to sent.
                if ("127.0.0.1".equals(uri.getHost())) return Collections.singletonList(Proxy.NO_PROXY);
                sent.add(uri.toString());
                return Collections.singletonList(dead);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                // The URL connection reports the refused proxy here; the tests count these calls
                // to know when a request attempt has ended.
                failed.add(uri.toString());
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(saved);
    }

    private boolean receiverRegistered() {
        // Looks for any registered receiver whose filter has the connectivity action, whatever
        // receiver class it is.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) return true;
        }
        return false;
    }

    @Test
    public void installIsTrackedOnLandingStartAndCachedUntilAnswered() throws Exception {
        Robolectric.buildActivity(NewLandingPageActivity.class).setup();
        // Waiting for the failure rather than for sent ensures the attempt is over before the
        // cached preference values are read.
        TestSupport.idleUntil(() -> failed.size() >= 1, 10000);

        String url = sent.get(0);
        assertTrue(url, url.startsWith(TRACK + "track?"));
        String googleId = app.getSharedPreferences("advertising_id_client", 0).getString("advertising_id", null);
        assertNotNull(googleId);
        // Each fragment starts with '&', so a match can't come from the middle of another
        // parameter's value.
        for (String part : new String[]{"&PID=36350", "&STATUS=Install", "&GOOGLEID=" + googleId,
                "&APPID=Snappetize", "&APPPACKAGE=com.dortafen.snappetize", "&DEVICENAME=robolectric", "&DEEPLINK=0"}) {
            assertTrue(part, url.contains(part));
        }
        // no answer: the values stay cached and the receiver waits for the network
        assertEquals("36350", Preference.getString("pid", app));
        assertEquals(googleId, Preference.getString("google_id", app));
        assertEquals("Install", Preference.getString("status", app));
        assertTrue(receiverRegistered());

        // connectivity returns: the cached request goes out again
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleUntil(() -> sent.size() >= 2, 10000);
        assertEquals(url, sent.get(1));
    }

    @Test
    public void eventUrlHasActionAndEncodedDateTime() throws Exception {
        // Encoding example from this call: the space gives %20, '&' gives %26 and '=' gives %3D,
        // so "Soup & Salad=1" must appear as Soup%20%26%20Salad%3D1.
        OptimiseAppTracker.getInstance().trackEvent(null, 36411, "Registration", "Soup & Salad=1", "", "", "", "", "PHP", app);
        TestSupport.idleUntil(() -> !sent.isEmpty(), 10000);
        String url = sent.get(0);
        assertTrue(url, url.startsWith(TRACK + "trackEvent?"));
        assertTrue(url, url.contains("&PID=36411&REFERRER=&DATETIME="));
        // DATETIME must be encoded as date, '+' for the space, %3A for each colon, and three
        // digits of milliseconds.
        assertTrue(url, url.matches(".*&DATETIME=\\d{4}-\\d\\d-\\d\\d\\+\\d\\d%3A\\d\\d%3A\\d\\d\\.\\d{3}&.*"));
        assertTrue(url, url.contains("&ACTION=Registration&"));
        assertTrue(url, url.contains("&EX1=Soup%20%26%20Salad%3D1&EX2=&"));
        // Event URLs carry neither a deep-link nor a REF parameter, unlike the install URL.
        assertTrue(url, !url.contains("&DEEPLINK=") && !url.contains("&REF="));
        assertEquals("Registration", Preference.getString("action_type", app));
    }

    @Test
    public void localAnswerReachesControllerAndOpensDeepLinkOnlyWithKey() throws Exception {
        // Each request to the server removes the head of this list, so the first answer is "{}"
        // and the second holds MobileTrackingResult; a third request would find the list empty.
        final List<String> bodies = new CopyOnWriteArrayList<>(new String[]{"{}", "{\"MobileTrackingResult\":\"https://app.example/offer\"}"});
        // Port 0 again picks a free port; the real one is read back from getAddress() when the
        // local URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.remove(0).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            OptimiseAppTracker.getInstance().trackInstall(null, 1, "Install", "", "", "", "", "g", "NO", app);
            OptimiseTrackerModel model = new OptimiseTrackerModel();
            model.setStrAppID("Snappetize");
            model.setDeepLink(1);
            OptimiseTrackerController controller = new OptimiseTrackerController(app);
            controller.getData(model, 0);
            // Two refused attempts, from trackInstall and getData, leave the values cached and the
            // receiver registered before the local answers arrive.
            TestSupport.idleUntil(() -> failed.size() >= 2, 10000);
            assertTrue(receiverRegistered());

            String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/track";
            for (int i = 0; i < 2; i++) {
                ServiceRequest request = new ServiceRequest();
                request.setUrl(local);
                request.setHttpMethod((byte) 0);
                // Both requests answer to the same controller, so it sees "{}" first and then the
                // body with the key.
                request.setResponseController(controller);
                HttpClientConnection.getInstance().addRequest(request);
            }
            TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
            // the second answer holds the key: its deep link opens; the first ("{}") opened nothing
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse("https://app.example/offer"), started.getData());
            // Exactly one activity was started, so the "{}" answer opened nothing.
            assertNull(shadowOf(app).getNextStartedActivity());
            // the body is stored, the cache cleared and the receiver gone
            assertTrue(Preference.getString("response", app).contains("MobileTrackingResult"));
            // The stored values are cleared only after an answer is handled; until then they stay
            // for the next retry.
            assertNull(Preference.getString("pid", app));
            assertNull(Preference.getString("google_id", app));
            assertTrue(!receiverRegistered());
        } finally {
            // stop(0) closes at once without waiting for open exchanges, and being in finally it
            // runs even when an assert fails.
            server.stop(0);
        }
    }
}
