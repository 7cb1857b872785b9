/*
 * Tests the bridge end to end through AppHarness: method calls go in as bytes on the method
 * channel, and the replies come back encoded by JSONMethodCodec. They cover package filtering, the
 * error codes for bad arguments, the disclosure gate and a detached bridge, the settings intent,
 * the detection switch and device facts, permission status read from secure settings and the
 * package manager, and the diagnostics limit and queue clearing.
 */
package in.wolet.wolet_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import app.alert.AlertPackageFilter;
import app.alert.DetectionBridge;
import in.wolet.wolet_mobile.detection.WoletNotificationListenerService;

public class BridgeTest extends AppHarness {
    private static String text(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // Reading through a duplicate leaves the reply buffer's position where it was.
        buffer.duplicate().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void callBytesReachTheBridgeAndTheReplyComesBackEncoded() throws Exception {
        // The unknown package is dropped, and the success envelope wraps the result list in an
        // outer array.
        String reply = text(reply("setEnabledPackages", Map.of("packages", List.of("com.phonepe.app", "com.example.x"))));
        assertEquals("[[\"com.phonepe.app\"]]", reply);
        // When no enabled package is known, the result is the default package set.
        List<?> all = (List<?>) ok("setEnabledPackages", Map.of("packages", List.of("com.example.x")));
        assertEquals(AlertPackageFilter.DEFAULT_PACKAGES, new HashSet<>(all));
        // An unknown method gets no reply at all.
        assertNull(reply("noSuchMethod", null));
    }

    @Test
    public void errorsNotReadyDisclosureAndHandlerExceptions() {
        // A string where a boolean is expected is reported under the generic "error" code.
        String thrown = error("setSoundboxPrefs", Map.of("enabled", "yes"));
        assertTrue(thrown, thrown.startsWith("error: "));
        assertEquals("disclosure_required: Accept the notification-access disclosure before opening Android settings",
                error("openNotificationAccessSettings", null));
        // With no application context, calls are refused as not_ready.
        DetectionBridge.appContext = null;
        assertEquals("not_ready: Detection bridge not attached", error("deviceFacts", null));
    }

    @Test
    public void disclosureOpensTheListenerSettings() {
        acceptDisclosure();
        // Once the disclosure is accepted, the call succeeds and starts the listener detail
        // settings for this app's listener component.
        assertEquals(true, ok("openNotificationAccessSettings", null));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", opened.getAction());
        assertEquals(new ComponentName(app, WoletNotificationListenerService.class).flattenToString(),
                opened.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"));
    }

    @Test
    public void detectionSwitchAndDeviceFacts() {
        // A missing "enabled" argument counts as true.
        assertEquals(false, ok("setDetectionEnabled", Map.of("enabled", false)));
        assertEquals(true, ok("setDetectionEnabled", Map.of()));
        assertEquals("ANDROID", ((Map<?, ?>) ok("deviceFacts", null)).get("platform"));
    }

    @Test
    public void permissionStatusReadsTheSecureSettingAndThePackageManager() {
        // The setting names only another app's listener, so access is reported as not granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "other.app/.Listener");
        assertEquals(false, ((Map<?, ?>) ok("getPermissionStatus", null)).get("notificationAccessGranted"));
        // The setting is a colon-separated list, and this app's listener is found as its second
        // entry.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "other.app/.Listener:" + new ComponentName(app, WoletNotificationListenerService.class).flattenToString());
        PackageInfo phonepe = new PackageInfo();
        phonepe.packageName = "com.phonepe.app";
        shadowOf(app.getPackageManager()).installPackage(phonepe);
        Map<?, ?> status = (Map<?, ?>) ok("getPermissionStatus", null);
        assertEquals(true, status.get("notificationAccessGranted"));
        // Only known providers that are actually installed are listed.
        assertEquals(List.of("com.phonepe.app"), status.get("installedPackages"));
        assertEquals("1.0.0", ((Map<?, ?>) status.get("parserVersions")).get("bank_sms"));
        assertEquals(6, ((Map<?, ?>) status.get("parserVersions")).size());
    }

    @Test
    public void diagnosticsHonourTheLimitAndClearQueueEmptiesIt() {
        acceptDisclosure();
        // The posts are ₹1, ₹2 and ₹3 under distinct keys, so three detections are recorded.
        for (int i = 0; i < 3; i++) post("com.phonepe.app", "k" + i, "Received \u20b9" + (i + 1) + " from Asha");
        assertEquals(2, ((List<?>) ok("getDiagnostics", Map.of("limit", 2))).size());
        List<Map<?, ?>> all = (List<Map<?, ?>>) ok("getDiagnostics", Map.of("limit", 1000));
        assertEquals(3, all.size());
        // The first entry is the ₹3 post, 300 paise, so diagnostics list the newest first.
        assertEquals(300L, ((Number) all.get(0).get("amountPaise")).longValue());
        assertEquals(true, ok("clearQueue", null));
        // After clearQueue, getDiagnostics with no limit reports nothing.
        assertTrue(((List<?>) ok("getDiagnostics", null)).isEmpty());
    }
}
