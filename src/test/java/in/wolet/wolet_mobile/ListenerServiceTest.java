/*
 * Tests how posted and removed notifications reach the detection queue, and the queue's own
 * limits. Each listener test accepts the disclosure and drives the listener with inherited
 * helpers, then reads the queue or the event sink. It checks that nothing is queued before the
 * disclosure or with detection off, that one credit is queued once and sent as a detection event,
 * and how a bank SMS and an app notification for the same amount merge into one record. It also
 * checks that removals are queued as rejected, how a reused key marks an update, and that catching
 * up on connect speaks nothing. The last test uses a DetectionQueue directly for refusal, repeat
 * and capacity rules.
 */
package in.wolet.wolet_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import app.alert.DetectionBridge;
import app.detection.Disposition;
import app.detection.EventKind;
import app.detection.QueuedDetection;
import app.detection.RawNotification;
import detection.queue.DetectionQueue;
import app.parser.ParserSupport;
import app.detection.Direction;

public class ListenerServiceTest extends AppHarness {
    private static final String PHONEPE = "com.phonepe.app";
    private static final String SMS = "com.google.android.apps.messaging";
    /**
     * A credit with a 12-digit reference, which later shows up as the record's UTR.
     */
    private static final String CREDIT = "Received \u20b9500 from Asha. UPI Ref No. 412345678901";

    @Test
    public void nothingIsQueuedBeforeTheDisclosureOrWithDetectionOff() {
        // Before the disclosure is accepted, a credit post leaves the queue empty.
        post(PHONEPE, "k1", CREDIT);
        assertTrue(queue().isEmpty());
        acceptDisclosure();
        // setDetectionEnabled answers with the new setting, and with detection off neither posts
        // nor removals are queued.
        assertEquals(false, ok("setDetectionEnabled", Map.of("enabled", false)));
        post(PHONEPE, "k1", CREDIT);
        listener.onNotificationRemoved(sbn(PHONEPE, "k1", "Payment", CREDIT));
        assertTrue(queue().isEmpty());
    }

    @Test
    public void creditIsQueuedOnceAndSentToTheSink() {
        acceptDisclosure();
        post(PHONEPE, "k1", CREDIT);
        // Listing the same notification as active and reconnecting does not queue it again, and
        // the same text from another package is not queued at all, which leaves one record.
        shadowOf(listener).addActiveNotification(sbn(PHONEPE, "k1", "Payment", CREDIT));
        listener.onListenerConnected();
        post("com.whatsapp", "w1", CREDIT);
        List<QueuedDetection> queued = queue();
        assertEquals(1, queued.size());
        assertEquals(Disposition.CANDIDATE_CREDIT, queued.get(0).parse.disposition);
        Map<String, Object> event = events.stream().filter(e -> "detection".equals(e.get("type"))).findFirst().get();
        // The detection event sent to the sink carries the queued record's localId and the parsed
        // reference.
        assertEquals(queued.get(0).localId, event.get("localId"));
        assertEquals("412345678901", event.get("utrOrRrn"));
    }

    @Test
    public void bankSmsFillsTheCandidateInsteadOfQueueing() {
        acceptDisclosure();
        // The app notification has an amount but no reference; the SMS for the same ₹500.00 adds
        // its UTR and payer to that record instead of adding a second record.
        post(PHONEPE, "k1", "Payment received \u20b9500.00");
        post(SMS, "s1", "Rs. 500.00 credited to A/c XX1234 by UPI/P2M/412345678909/RAHUL KUMAR");
        List<QueuedDetection> queued = queue();
        assertEquals(1, queued.size());
        assertEquals("412345678909", queued.get(0).parse.utrOrRrn);
        assertEquals("RAHUL KUMAR", queued.get(0).parse.payerHint);
        assertEquals("CREDIT \u20b9500.00 from RAHUL KUMAR UTR 412345678909", queued.get(0).parse.normalizedSummary);
        // An SMS with two credits, 350 and 20 rupees, matches no waiting candidate, so each credit
        // becomes its own record: 1 + 2 = 3.
        post(SMS, "s2", "Rs. 350.00 credited to A/c XX1234 by UPI/P2M/412345678901/ASHA. "
                + "Rs. 20.00 credited to A/c XX1234 by UPI/P2M/412345678902/RAVI");
        assertEquals(3, queue().size());
    }

    @Test
    public void laterAppCandidateTakesTheSmsDetailsAndDropsTheSmsRecord() {
        acceptDisclosure();
        // Twelve SMS credits of 10 to 21 rupees each become a record; the appended i keeps every
        // reference at 12 digits.
        for (int i = 10; i < 22; i++) {
            post(SMS, "m" + i, "Rs. " + i + ".00 credited to A/c XX1234 by UPI/P2M/4123456789" + i + "/PAYER");
        }
        post(SMS, "s1", "Rs. 500.00 credited to A/c XX1234 by UPI/P2M/412345678909/RAHUL KUMAR");
        // The queue lists the newest record first, here the 500-rupee SMS.
        assertEquals("bank_sms", queue().get(0).parse.parserId);
        // The app candidate for the same ₹500.00 takes over the SMS's UTR and payer and the SMS
        // record is dropped, so the count stays 13 (12 + 1) with the app's record first.
        post(PHONEPE, "k1", "Payment received \u20b9500.00");
        List<QueuedDetection> queued = queue();
        assertEquals(13, queued.size());
        assertEquals("phonepe", queued.get(0).parse.parserId);
        assertEquals("412345678909", queued.get(0).parse.utrOrRrn);
        assertEquals("RAHUL KUMAR", queued.get(0).parse.payerHint);
    }

    @Test
    public void removedNotificationIsQueuedAsRejected() {
        acceptDisclosure();
        // A removal is queued even though nothing was posted under that key, as a REMOVED event
        // rejected as unrelated with confidence 0.4.
        listener.onNotificationRemoved(sbn(PHONEPE, "k1", "Payment", CREDIT));
        QueuedDetection removed = queue().get(0);
        assertEquals(EventKind.REMOVED, removed.raw.eventKind);
        assertEquals(Disposition.REJECTED_UNRELATED, removed.parse.disposition);
        assertTrue(removed.parse.reason.startsWith("Notification removed: "));
        assertEquals(0.4, removed.parse.confidence, 0.0);
    }

    @Test
    public void handedOnKeyIsAnUpdateUntilRemovedAndConnectCatchesUpSilently() {
        acceptDisclosure();
        ttsReady("en-IN");
        StatusBarNotification first = sbn(PHONEPE, "k1", "Payment", CREDIT);
        // Listed as active and then posted, so the first event on this key is POSTED.
        shadowOf(listener).addActiveNotification(first);
        listener.onNotificationPosted(first);
        assertEquals(EventKind.POSTED, queue().get(0).raw.eventKind);
        // Posting again under a key that is still active is recorded as UPDATED.
        post(PHONEPE, "k1", CREDIT.replace("500", "501"));
        assertEquals(EventKind.UPDATED, queue().get(0).raw.eventKind);
        listener.onNotificationRemoved(first);
        // After the removal the same key counts as new again and is recorded as POSTED.
        post(PHONEPE, "k1", CREDIT.replace("500", "502"));
        assertEquals(EventKind.POSTED, queue().get(0).raw.eventKind);
        int said = spoken().size();
        // A notification found among the active ones on connect is queued (₹503 as 50300 paise),
        // but nothing new is spoken.
        shadowOf(listener).addActiveNotification(sbn(PHONEPE, "k2", "Payment", CREDIT.replace("500", "503")));
        listener.onListenerConnected();
        idle();
        // DetectionBridge.listenerConnected follows the listener's connect and disconnect
        // callbacks.
        assertTrue(DetectionBridge.listenerConnected);
        assertEquals(Long.valueOf(50300L), queue().get(0).parse.amountPaise);
        assertEquals(said, spoken().size());
        listener.onListenerDisconnected();
        assertEquals(false, DetectionBridge.listenerConnected);
    }

    @Test
    public void queueRefusesUnsupportedAndRepeatsAndKeepsTheNewestPastCapacity() {
        DetectionQueue q = new DetectionQueue(app);
        // enqueue answers null for a record it refuses, here one whose parse rejects an
        // unsupported provider.
        assertNull(q.enqueue(raw("com.whatsapp", "w"), ParserSupport.createResultWithDefaults("registry",
                Disposition.REJECTED_UNSUPPORTED_PROVIDER, Direction.UNKNOWN, 0.99, "r", null, null, null, null, 1984)));
        // capacity + 2 distinct keys are all accepted, even though that is more than the queue
        // keeps.
        for (int i = 0; i < q.getCapacity() + 2; i++) {
            RawNotification raw = raw(PHONEPE, "k" + i);
            assertTrue(q.enqueue(raw, ParserSupport.createResultWithDefaults("phonepe", Disposition.REJECTED_UNRELATED,
                    Direction.UNKNOWN, 0.8, "r", null, null, null, null, 1984)) != null);
        }
        // Enqueueing the newest key again is refused as a repeat.
        assertNull(q.enqueue(raw(PHONEPE, "k" + (q.getCapacity() + 1)), ParserSupport.createResultWithDefaults("phonepe",
                Disposition.REJECTED_UNRELATED, Direction.UNKNOWN, 0.8, "r", null, null, null, null, 1984)));
        // A new queue loaded from storage holds exactly capacity records, newest k(capacity+1)
        // first and k2 last, so the two oldest keys were dropped.
        List<QueuedDetection> kept = new DetectionQueue(app).load();
        assertEquals(q.getCapacity(), kept.size());
        assertEquals(PHONEPE + ":k" + (q.getCapacity() + 1), kept.get(0).raw.notificationKey);
        assertEquals(PHONEPE + ":k2", kept.get(kept.size() - 1).raw.notificationKey);
    }

    private static RawNotification raw(String pkg, String key) {
        // The notification key is "package:key", the form the capacity assertions compare against.
        return new RawNotification(pkg, pkg + ":" + key, 0L, "t", "x", null, null, false, true, EventKind.POSTED);
    }
}
