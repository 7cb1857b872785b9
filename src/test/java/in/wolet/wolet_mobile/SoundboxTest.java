/*
 * Tests the soundbox announcement path through the method channel and its dedupe store. Credits
 * posted after the disclosure are spoken once TTS is ready, in the chosen language and optionally
 * with the payer, and every announcement, whether spoken or skipped, is logged to a history read
 * with getAnnouncementHistory. Other tests cover clamping of settings, the status with its
 * language and voice lists, test and repeat announcements, and the dedupe store's window and
 * reload.
 */
package in.wolet.wolet_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.speech.tts.Voice;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.announce.SoundboxSpeaker;
import app.payment.parse.DedupeStore;

public class SoundboxTest extends AppHarness {
    private static final String PHONEPE = "com.phonepe.app";

    private Map<String, Object> lastLogged() {
        // A limit of 1 returns only the newest history entry.
        return ((List<Map<String, Object>>) ok("getAnnouncementHistory", Map.of("limit", 1))).get(0);
    }

    @Test
    public void creditIsSpokenInTheChosenLanguageAndLogged() {
        acceptDisclosure();
        ttsReady("en-IN", "hi-IN");
        // ₹1,250.50 is spoken as 1250 rupees and 50 paise, after the provider's label.
        post(PHONEPE, "k1", "Received \u20b91,250.50 from Rahul Kumar. UPI Ref No. 412345678901");
        assertEquals(List.of("PhonePe. Payment of 1250 rupees and 50 paise detected"), spoken());
        assertEquals("announcement", events.get(0).get("type"));
        // Switching to Hindi and turning on the payer name changes the next announcement's
        // language and adds the payer.
        ok("setSoundboxPrefs", Map.of("languageId", "hi", "announcePayerName", true));
        post(PHONEPE, "k2", "Received \u20b975 from Asha. UPI Ref No. 412345678902");
        assertEquals("PhonePe. 75 \u0930\u0941\u092a\u092f\u0947 \u0915\u093e \u092d\u0941\u0917\u0924\u093e\u0928 \u092e\u093f\u0932\u093e, Asha \u0938\u0947", spoken().get(1));
        List<Map<String, Object>> history = (List<Map<String, Object>>) ok("getAnnouncementHistory", Map.of("limit", 1));
        // Two announcements were made, but a limit of 1 returns one entry, and it records the new
        // language and the spoken status.
        assertEquals(1, history.size());
        assertEquals("hi", history.get(0).get("languageId"));
        assertEquals("spoken", history.get(0).get("status"));
    }

    @Test
    public void skippedAnnouncementsAreLoggedWithTheirReason() {
        acceptDisclosure();
        post(PHONEPE, "k0", "Received \u20b910 from Asha");
        // Before TTS is ready the credit is logged as skipped with VOICE_UNAVAILABLE.
        assertEquals("VOICE_UNAVAILABLE", lastLogged().get("skipReason"));
        ttsReady("en-IN");
        post(PHONEPE, "k1", "Received \u20b9500 from Asha");
        // A second key with the same amount and payer, differing only by a trailing period, is
        // skipped as DUPLICATE.
        post(PHONEPE, "k2", "Received \u20b9500 from Asha.");
        assertEquals("DUPLICATE", lastLogged().get("skipReason"));
        ok("setSoundboxPrefs", Map.of("enabled", false));
        post(PHONEPE, "k3", "Received \u20b920 from Asha");
        assertEquals("DISABLED", lastLogged().get("skipReason"));
        // With equal quiet-hour bounds, 5 to 5, the post still falls in quiet hours and is
        // skipped.
        ok("setSoundboxPrefs", Map.of("enabled", true, "quietHoursEnabled", true, "quietHoursStart", 5, "quietHoursEnd", 5));
        post(PHONEPE, "k4", "Received \u20b930 from Asha");
        assertEquals("QUIET_HOURS", lastLogged().get("skipReason"));
        // Of the posts in this test, only k1 was spoken.
        assertEquals(1, spoken().size());
    }

    @Test
    public void settingsAreClampedAndKeptWhenUnreadable() {
        // The call returns the stored settings after clamping: volume 150 becomes 100 and start
        // hour 30 becomes 23.
        Map<String, Object> prefs = (Map<String, Object>) ok("setSoundboxPrefs", Map.of("volumePercent", 150, "quietHoursStart", 30));
        assertEquals(100, prefs.get("volumePercent"));
        assertEquals(23, prefs.get("quietHoursStart"));
        ok("setSoundboxPrefs", Map.of("volumePercent", 40));
        // An unreadable volume such as "abc" keeps the previous 40, in both the set reply and a
        // later get.
        assertEquals(40, ((Map<String, Object>) ok("setSoundboxPrefs", Map.of("volumePercent", "abc"))).get("volumePercent"));
        assertEquals(40, ((Map<String, Object>) ok("getSoundboxPrefs", null)).get("volumePercent"));
    }

    @Test
    public void statusLanguagesAndVoices() {
        // Of the two voices, the en-IN one is selected for English, and listing Hindi voices
        // returns only the hi-IN one, reported as male.
        ShadowTextToSpeech.addVoice(new Voice("hi-in-x-male", new Locale("hi", "IN"), 300, 200, false, new HashSet<>()));
        ShadowTextToSpeech.addVoice(new Voice("en-in-x-female", new Locale("en", "IN"), 300, 200, false, new HashSet<>()));
        ttsReady("en-IN");
        Map<String, Object> status = (Map<String, Object>) ok("getSoundboxStatus", null);
        assertEquals(true, status.get("ttsReady"));
        assertEquals("English", status.get("language"));
        assertEquals("en-in-x-female", status.get("selectedVoiceName"));
        // The language list has 10 entries.
        assertEquals(10, ((List<?>) ok("listSoundboxLanguages", null)).size());
        List<Map<String, Object>> voices = (List<Map<String, Object>>) ok("listSoundboxVoices", Map.of("languageId", "hi"));
        assertEquals(1, voices.size());
        assertEquals("hi-in-x-male", voices.get(0).get("name"));
        assertEquals("male", voices.get(0).get("genderHint"));
    }

    @Test
    public void testAndRepeatAnnouncements() {
        ttsReady("en-IN");
        // With nothing announced yet, repeat answers ok false with an error instead of speaking.
        assertEquals(Map.of("ok", false, "error", "No previous announcement"), ok("repeatLastAnnouncement", null));
        Map<String, Object> test = (Map<String, Object>) ok("announceTest", null);
        assertEquals(true, test.get("ok"));
        assertEquals("Ruvo test. Payment of one hundred rupees detected. Not bank verified.", spoken().get(0));
        assertEquals(true, ((Map<String, Object>) ok("repeatLastAnnouncement", null)).get("ok"));
        // The repeat speaks exactly the test text again and is logged with status "repeat".
        assertEquals(spoken().get(0), spoken().get(1));
        assertEquals("repeat", lastLogged().get("status"));
    }

    @Test
    public void dedupeRefusesRepeatsForFortyFiveSecondsAndPersistsOnFlush() {
        DedupeStore store = SoundboxSpeaker.Companion.getInstance(app).dedupeStore;
        // The first mark of r1/key1/fp at 1,000 ms is new; a different fp with the same first
        // argument, or the same key, is refused.
        assertTrue(store.markIfNew("r1", "key1", "fp", 1_000L));
        assertFalse(store.markIfNew("r1", "key9", "fp9", 1_000L));
        assertFalse(store.markIfNew("r2", "key1", "fp9", 1_000L));
        // The same fp is refused at 46,000 ms, 45,000 ms after it was marked, and accepted at
        // 46,001 ms, so the window is 45 seconds with its end included.
        assertFalse(store.markIfNew("r2", "key2", "fp", 46_000L));
        assertTrue(store.markIfNew("r2", "key2", "fp", 46_001L));
        // release frees the entry just marked, so the same mark is accepted again at once.
        store.release("r2", "key2", "fp", 46_001L);
        assertTrue(store.markIfNew("r2", "key2", "fp", 46_001L));
        // Flushing saves the entries; clearing the singleton and building a new speaker makes its
        // store read them back from storage.
        store.flush();
        SoundboxSpeaker.instance = null;
        DedupeStore reread = new SoundboxSpeaker(app).dedupeStore;
        // After reloading, fp marked at 46,001 ms is still refused at 50,000 ms, and r1 is refused
        // even 49 seconds after its mark with a new key and fp.
        assertFalse(reread.markIfNew("r3", "key3", "fp", 50_000L));
        assertFalse(reread.markIfNew("r1", "key3", "other", 50_000L));
    }
}
