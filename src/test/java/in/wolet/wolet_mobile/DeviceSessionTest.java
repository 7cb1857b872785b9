/*
 * Tests the device-session path end to end against a local backend built to accept only
 * "device-token". Setup accepts the disclosure, posts two credit notifications and waits for their
 * background uploads, which run before any session exists and so leave both credits queued. Each
 * test then syncs a session through the method channel and checks one outcome: the queued credits
 * upload and the relay service starts, a rejected token leaves every record failed with its
 * attempt details, or the relay speaks each backend event once and stops when the session is
 * cleared.
 */
package in.wolet.wolet_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.alert.DetectionBridge;
import app.detection.QueuedDetection;
import app.detection.SyncState;
import app.payment.parse.SoundboxUtils;
import backend.BackendStandIn;
import in.wolet.wolet_mobile.detection.MerchantAlertRelayService;

public class DeviceSessionTest extends AppHarness {
    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // A new backend is made for each test and closed in stopBackend; sync("wrong-token")
        // relies on it refusing any other token.
        backend = new BackendStandIn("device-token");
        acceptDisclosure();
        post("com.phonepe.app", "k1", "Received \u20b9500 from Asha. UPI Ref No. 412345678901");
        post("com.phonepe.app", "k2", "Received \u20b975 from Ravi. UPI Ref No. 412345678902");
        // Blocking on an empty task queued behind the posts' upload work makes each test start
        // only after that work has run.
        SoundboxUtils.BACKGROUND.submit(() -> { }).get(); // the posts' background uploads, still without a session
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    /**
     * Builds the syncDeviceSession arguments with a trailing slash on the base URL, and returns
     * whatever the call answers.
     */
    private Object sync(String token) {
        return ok("syncDeviceSession", Map.of("apiBaseUrl", backend.baseUrl() + "/", "accessToken", token,
                "deviceId", "dev-1", "merchantId", "m-1"));
    }

    /**
     * Reads the same preferences the session is stored in, so tests can check keys such as
     * device_access and last_payment_event_id directly.
     */
    private SharedPreferences session() {
        return DetectionBridge.prefs.getPrefs();
    }

    @Test
    public void syncUploadsQueuedCreditsAndStartsTheRelay() {
        assertEquals(true, sync("device-token"));
        // Both credits queued in setup are already on the backend right after sync returns, tagged
        // with the synced merchant id.
        assertEquals(2, backend.detections.size());
        assertEquals("m-1", backend.detections.get(0).optString("merchantId"));
        // flushQueue answers with the number of records still queued: 0 here after a good sync, 2
        // in the failed-token test.
        assertEquals(0, ok("flushQueue", null));
        assertTrue(queue().isEmpty());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MerchantAlertRelayService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void failedUploadsStayQueuedWithTheirAttempts() {
        // The sync result is ignored; the backend answers the wrong token with HTTP 401.
        sync("wrong-token");
        assertEquals(2, ok("flushQueue", null));
        assertTrue(backend.detections.isEmpty());
        // Failed records stay queued with their attempt count, last error, FAILED state and retry
        // time, instead of being dropped.
        for (QueuedDetection record : queue()) {
            assertEquals(2, record.uploadAttempts);
            assertEquals("HTTP 401", record.lastError);
            assertEquals(SyncState.FAILED, record.syncState);
            assertTrue(record.lastRetryAtEpochMs != null);
        }
    }

    @Test
    public void relayAnnouncesEachBackendEventOnceAndStopsWithTheSession() throws Exception {
        ttsReady("en-IN");
        // Counting what was spoken first lets the later checks ignore any earlier speech.
        int before = spoken().size();
        sync("device-token");
        // Amounts are in paise: 30000 is spoken as 300 rupees and 4550 as 45 rupees and 50 paise,
        // each after its provider.
        backend.addEvent(new JSONObject(Map.of("amountPaise", 30000, "payerHint", "Vikram", "provider", "Paytm")));
        backend.addEvent(new JSONObject(Map.of("amountPaise", 4550, "provider", "BHIM")));
        // The relay is built and started by hand so that it runs under the test's control.
        ServiceController<MerchantAlertRelayService> relay =
                Robolectric.buildService(MerchantAlertRelayService.class).create().startCommand(0, 1);
        idle();
        // Moving the main looper on by one POLL_MS lets the relay poll the backend once and pick
        // up both events.
        ShadowLooper.idleMainLooper(MerchantAlertRelayService.POLL_MS, TimeUnit.MILLISECONDS);
        assertEquals(List.of("Paytm. Payment of 300 rupees detected", "BHIM. Payment of 45 rupees and 50 paise detected"),
                spoken().subList(before, spoken().size()));
        Map<?, ?> logged = ((List<Map<?, ?>>) ok("getAnnouncementHistory", Map.of("limit", 1))).get(0);
        assertEquals(false, logged.get("offline"));
        // The stored cursor is the id of the last event handled, "2" after two events, so those
        // events are not announced again.
        assertEquals("2", session().getString("last_payment_event_id", null));
        assertEquals(true, ok("clearDeviceSession", null));
        // Clearing the session removes both the access token and the event cursor.
        assertNull(session().getString("device_access", null));
        assertNull(session().getString("last_payment_event_id", null));
        assertEquals(MerchantAlertRelayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // One more poll interval after clearing makes the relay stop itself without speaking
        // either event again.
        ShadowLooper.idleMainLooper(MerchantAlertRelayService.POLL_MS, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(relay.get()).isStoppedBySelf());
        assertFalse(spoken().size() > before + 2);
    }
}
