/*
 * Turns an announcement string into speech through Android's TextToSpeech engine and logs the
 * outcome. The constructor loads settings and an event log, restores the dedupe sets from shared
 * preferences, and posts engine creation to the main thread. onInit then sets the ready flag that
 * speakAnnouncement checks first. speakAnnouncement resolves a voice with selectVoice, sets rate
 * and volume, and queues the text; on success it marks the fingerprint and notification key as
 * spoken, saves a record and posts an event to DetectionBridge.soundboxHolder, while failures go
 * through recordSkipped, which logs only some skip reasons.
 */
package app.announce;

import app.alert.DetectionBridge;
import app.alert.PaymentPrefsStore;
import app.alert.ResultDispatcher;
import channel.EventCallback;
import app.payment.parse.DedupeStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.MapsKt;

/**
 * Speaks payment announcements through {@link TextToSpeech} and records each
 * announcement or skip.
 */
public final class SoundboxSpeaker implements TextToSpeech.OnInitListener {

    public static volatile SoundboxSpeaker instance;
    public static final AnnouncementText Companion = new AnnouncementText();

    public final PaymentPrefsStore settings;
    public final PaymentPrefsStore eventLog;
    public final DedupeStore dedupeStore;
    public final Context appContext;
    public TextToSpeech tts;
    /**
     * Set by onInit; until it is true speakAnnouncement skips with VOICE_UNAVAILABLE.
     */
    public final AtomicBoolean ready = new AtomicBoolean(false);
    public volatile String currentUtterance;
    /**
     * Holds the latest engine or speak failure text; a successful onInit clears it.
     */
    public String lastError;
    /**
     * Overwritten by each speakAnnouncement call that gets past the ready check, with
     * selectVoice's warning or null.
     */
    public String voiceWarning;

    public SoundboxSpeaker(Context context) {
        this.settings = new PaymentPrefsStore(context, 2);
        this.eventLog = new PaymentPrefsStore(context, 1);
        DedupeStore dedupe = new DedupeStore();
        Context applicationContext = context.getApplicationContext();
        // The DedupeStore is filled field by field here; its three collections start empty and are
        // then seeded from this private preferences file.
        dedupe.prefs = applicationContext.getSharedPreferences("wolet_soundbox_dedupe", Context.MODE_PRIVATE);
        LinkedHashSet<String> fingerprints = new LinkedHashSet<>();
        dedupe.fingerprints = fingerprints;
        LinkedHashSet<String> notificationKeys = new LinkedHashSet<>();
        dedupe.notificationKeys = notificationKeys;
        ArrayDeque recentSpeech = new ArrayDeque();
        dedupe.recentSpeech = recentSpeech;
        fingerprints.addAll(dedupe.readList("fingerprints"));
        notificationKeys.addAll(dedupe.readList("notification_keys"));
        // Stored entries have the form "<timestamp>|<text>"
        List<Pair> parsed = new ArrayList<>();
        // An entry is kept only when it has a '|' after at least one character and the part before
        // it parses as a long; entries such as '|hi' or 'abc|hi' are dropped.
        for (String entry : (Iterable<String>) dedupe.readList("recent_speech")) {
            int separator = entry.indexOf('|');
            Pair pair = null;
            if (separator > 0) {
                Long timestamp;
                try {
                    timestamp = Long.parseLong(entry.substring(0, separator));
                } catch (NumberFormatException ex) {
                    timestamp = null;
                }
                if (timestamp != null) {
                    pair = new Pair(timestamp, entry.substring(separator + 1));
                }
            }
            if (pair != null) {
                parsed.add(pair);
            }
        }
        // Pairs are flipped to (text, timestamp) before seeding recentSpeech, so '123|hello'
        // becomes the pair ("hello", 123).
        List<Pair> swapped = new ArrayList<>(parsed.size());
        for (Pair pair : parsed) {
            swapped.add(new Pair(pair.getSecond(), pair.getFirst()));
        }
        recentSpeech.addAll(swapped);
        this.dedupeStore = dedupe;
        this.appContext = context.getApplicationContext();
        // Engine creation is posted to the main looper instead of run inline; until it runs tts
        // stays null, and speakAnnouncement also calls ensureInitialized itself.
        new Handler(Looper.getMainLooper()).post(this::ensureInitialized);
    }

    public PaymentPrefsStore getSettings() { return settings; }
    public PaymentPrefsStore getEventLog() { return eventLog; }
    public TextToSpeech getTts() { return tts; }
    public AtomicBoolean getReady() { return ready; }
    public String getCurrentUtterance() { return currentUtterance; }
    public String getLastError() { return lastError; }
    public String getVoiceWarning() { return voiceWarning; }

    /**
     * Does nothing once tts is set; onInit arrives later through this instance as the listener.
     */
    public void ensureInitialized() {
        if (tts != null) return;
        tts = new TextToSpeech(appContext, this);
    }

    @Override
    public void onInit(int status) {
        // Only SUCCESS makes the speaker ready; any other status puts its code into lastError.
        if (status == TextToSpeech.SUCCESS) {
            ready.set(true);
            lastError = null;
            if (tts != null) {
                tts.setOnUtteranceProgressListener(new SilentUtteranceListener());
            }
        } else {
            ready.set(false);
            lastError = "Text-to-speech engine unavailable (status=" + status + ")";
        }
    }

    /**
     * Fills missing preferences with defaults: enabled true, payer name and quiet hours false,
     * gender female. The disclaimer comes from the language matching the stored language id.
     */
    public Map<String, Object> settingsSnapshot() {
        SharedPreferences prefs = settings.prefs;
        String storedGender = prefs.getString("voice_gender", "female");
        return MapsKt.mapOf(new Pair[]{
                new Pair("enabled", prefs.getBoolean("enabled", true)),
                new Pair("languageId", settings.getLanguageId()),
                new Pair("voiceGender", storedGender != null ? storedGender : "female"),
                new Pair("volumePercent", settings.getVolumePercent()),
                new Pair("speed", (double) settings.getSpeed()),
                new Pair("announcePayerName", prefs.getBoolean("announce_name", false)),
                new Pair("quietHoursEnabled", prefs.getBoolean("qh_on", false)),
                new Pair("quietHoursStart", settings.getQuietHoursStart()),
                new Pair("quietHoursEnd", settings.getQuietHoursEnd()),
                new Pair("disclaimer", AnnouncementLocales.find(settings.getLanguageId()).disclaimerHint)
        });
    }

    public void recordSkipped(
            String fingerprint,
            Long amountPaise,
            String amountDisplay,
            String payerHint,
            String provider,
            SkipReason reason,
            String spokenText
    ) {
        // These four reasons return without logging anything; every other reason, including
        // VOICE_UNAVAILABLE and TTS_ERROR from speakAnnouncement, is saved.
        if (reason == SkipReason.NOT_CREDIT_CANDIDATE
                || reason == SkipReason.AMBIGUOUS_DIRECTION
                || reason == SkipReason.MISSING_AMOUNT
                || reason == SkipReason.LOW_CONFIDENCE) {
            return;
        }
        SoundboxLanguage language = AnnouncementLocales.find(settings.getLanguageId());
        // Skips are logged with the configured language's id, status skipped, the enum name as
        // reason and the local flag forced to true.
        AnnouncementRecord record = new AnnouncementRecord(
                recordId(),
                fingerprint,
                amountPaise,
                amountDisplay,
                payerHint,
                provider,
                spokenText,
                language.id,
                "skipped",
                reason.name(),
                true,
                System.currentTimeMillis()
        );
        eventLog.saveItems(record);
    }

    /**
     * Speaks the announcement and records it; returns false when it was skipped.
     */
    public boolean speakAnnouncement(
            String spokenText,
            SoundboxLanguage language,
            String fingerprint,
            String notificationKey,
            Long amountPaise,
            String amountDisplay,
            String payerHint,
            String provider,
            String status,
            boolean localEvent,
            boolean didSpeak
    ) {
        // Creating the engine here covers calls made before the posted initialization ran, but
        // ready stays false until onInit reports success, so such a call is still skipped.
        ensureInitialized();
        if (tts == null || !ready.get()) {
            // An earlier failure message is kept; the generic text only fills an empty lastError.
            String msg = lastError != null ? lastError : "Text-to-speech not ready";
            lastError = msg;
            recordSkipped(fingerprint, amountPaise, amountDisplay, payerHint, provider,
                    SkipReason.VOICE_UNAVAILABLE, spokenText);
            return false;
        }

        VoiceResolution voice = selectVoice(language);
        voiceWarning = voice.warning;
        // Skipping needs both conditions, no available locale and no matching voice; a result with
        // only one of them still speaks.
        if (!voice.localeOk && voice.voice == null) {
            recordSkipped(fingerprint, amountPaise, amountDisplay, payerHint, provider,
                    SkipReason.VOICE_UNAVAILABLE, spokenText);
            Map<String, Object> skipped = MapsKt.mapOf(new Pair[]{
                    new Pair("type", "announcement"),
                    new Pair("status", "skipped"),
                    new Pair("skipReason", "VOICE_UNAVAILABLE"),
                    new Pair("voiceWarning", voice.warning != null ? voice.warning : "Voice unavailable for " + language.bcp47),
                    new Pair("disclaimer", language.disclaimerHint)
            });
            EventCallback sink = DetectionBridge.soundboxHolder;
            // With no listener registered the skip is only logged.
            if (sink == null) {
                return false;
            }
            DetectionBridge.mainHandler.post(new ResultDispatcher(sink, skipped, 0));
            return false;
        }

        // A chosen voice takes priority; otherwise the engine is pointed at the language tag,
        // which isLanguageAvailable accepted.
        if (voice.voice != null) {
            tts.setVoice(voice.voice);
        } else {
            tts.setLanguage(Locale.forLanguageTag(language.bcp47));
        }
        tts.setSpeechRate(settings.getSpeed());

        writeVolume();

        String utteranceId = "wolet_" + UUID.randomUUID();
        Bundle params = new Bundle();
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        // The volume percent is scaled to the 0 to 1 utterance volume, so 80 becomes 0.8, on top
        // of the stream level set by writeVolume.
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, settings.getVolumePercent() / 100f);

        // QUEUE_FLUSH drops whatever the engine is speaking or has queued, so a newer announcement
        // replaces an older one. SUCCESS here means the text was queued, not that it finished
        // playing.
        int result = tts.speak(spokenText, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
        if (result != TextToSpeech.SUCCESS) {
            lastError = "TTS speak failed (" + result + ")";
            recordSkipped(fingerprint, amountPaise, amountDisplay, payerHint, provider,
                    SkipReason.TTS_ERROR, spokenText);
            return false;
        }
        currentUtterance = spokenText;
        // Only when didSpeak is set are the fingerprint and notification key marked as announced,
        // and blank values are ignored. An add returning false means a duplicate, so nothing is
        // rewritten; otherwise the whole set is stored again as a JSON array under its key.
        if (didSpeak) {
            if (fingerprint != null && !fingerprint.isBlank()) {
                LinkedHashSet<String> fingerprints = (LinkedHashSet<String>) dedupeStore.fingerprints;
                if (fingerprints.add(fingerprint)) {
                    SharedPreferences.Editor editor = ((SharedPreferences) dedupeStore.prefs).edit();
                    editor.putString("fingerprints", new JSONArray(new ArrayList<>(fingerprints)).toString()).apply();
                }
            }
            if (notificationKey != null && !notificationKey.isBlank()) {
                LinkedHashSet<String> notificationKeys = (LinkedHashSet<String>) dedupeStore.notificationKeys;
                if (notificationKeys.add(notificationKey)) {
                    SharedPreferences.Editor editor = ((SharedPreferences) dedupeStore.prefs).edit();
                    editor.putString("notification_keys", new JSONArray(new ArrayList<>(notificationKeys)).toString()).apply();
                }
            }
        }
        // The success record carries the caller's status and local flag with no skip reason.
        AnnouncementRecord record = new AnnouncementRecord(
                recordId(),
                fingerprint,
                amountPaise,
                amountDisplay,
                payerHint,
                provider,
                spokenText,
                language.id,
                status,
                null,
                localEvent,
                System.currentTimeMillis()
        );
        eventLog.saveItems(record);
        // Record fields go in first and the three extra keys are merged after them, so the extra
        // keys win on any shared name.
        Map<String, Object> event = new LinkedHashMap<>(record.toMap());
        event.putAll(MapsKt.mapOf(new Pair[]{
                new Pair("type", "announcement"),
                new Pair("voiceWarning", voiceWarning),
                new Pair("disclaimer", language.disclaimerHint)
        }));
        EventCallback sink = DetectionBridge.soundboxHolder;
        if (sink != null) {
            DetectionBridge.mainHandler.post(new ResultDispatcher(sink, event, 0));
        }
        return true;
    }

    private String recordId() {
        // Twelve hex characters from a random UUID with the dashes removed, prefixed with ann_.
        return "ann_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private void writeVolume() {
        Object raw = appContext.getSystemService(Context.AUDIO_SERVICE);
        AudioManager audio = raw instanceof AudioManager ? (AudioManager) raw : null;
        if (audio == null) return;
        // The percent is mapped onto the music stream's range and truncated: with a max of 15, 50
        // percent gives 7 and 100 gives 15, and min holds values above 100 percent at the max. A
        // max below 1 is treated as 1.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max < 1) max = 1;
        int level = Math.min((int) ((settings.getVolumePercent() / 100.0) * max), max);
        try {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        } catch (SecurityException ignored) {
            // Stream volume may not be changeable; the utterance volume param is still passed
        }
        // Audio attributes are reapplied on every call, tagging the output as speech for
        // assistance sonification.
        if (tts != null) {
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
        }
    }

    /**
     * Returns the chosen voice, whether the engine reports the locale as available, and an
     * optional warning; a null voice with localeOk false is the case speakAnnouncement treats as
     * unavailable.
     */
    public VoiceResolution selectVoice(SoundboxLanguage language) {
        if (tts == null) {
            return new VoiceResolution(null, false, "TTS not initialized");
        }
        Locale target = Locale.forLanguageTag(language.bcp47);
        int status = tts.isLanguageAvailable(target);
        boolean localeOk = status == TextToSpeech.LANG_AVAILABLE
                || status == TextToSpeech.LANG_COUNTRY_AVAILABLE
                || status == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;

        // A null voice list is treated as empty, which leaves chosen null.
        Iterable<Voice> allVoices = tts.getVoices();
        if (allVoices == null) allVoices = Collections.emptyList();
        List<Voice> localeVoices = new ArrayList<>();
        for (Voice v : allVoices) {
            if (localeMatches(v.getLocale(), target)) localeVoices.add(v);
        }

        Voice chosen = null;
        String storedGender = settings.prefs.getString("voice_gender", "female");
        String preferredGender = (storedGender != null ? storedGender : "female").toLowerCase(Locale.ROOT);
        // Takes the first same-locale voice whose name-based gender equals the preference; with
        // the preference any, this picks the first voice whose name has no gender hint. If none
        // matches, the first same-locale voice is used.
        for (Voice v : localeVoices) {
            if (voiceGenderOf(v).equalsIgnoreCase(preferredGender)) {
                chosen = v;
                break;
            }
        }
        if (chosen == null) {
            chosen = localeVoices.isEmpty() ? null : localeVoices.get(0);
        }

        // No warning when the preferred voice matched or the preference is any; the install
        // message appears only in the case speakAnnouncement skips.
        String warning = null;
        if (!localeOk && chosen == null) {
            warning = "No TTS voice installed for " + language.displayName + " (" + language.bcp47 + "). Install a voice pack in Android settings.";
        } else if (!preferredGender.equals("any") && chosen != null
                && !voiceGenderOf(chosen).equalsIgnoreCase(preferredGender)) {
            warning = "Preferred " + preferredGender + " voice not found for "
                    + language.displayName + "; using available voice.";
        }
        return new VoiceResolution(chosen, localeOk, warning);
    }

    public static String voiceGenderOf(Voice voice) {
        String name = voice.getName().toLowerCase(Locale.ROOT);
        // Female terms are checked first because female contains male and woman contains man; a
        // name containing female would otherwise be read as male.
        if (name.contains("female") || name.contains("woman") || name.contains("f0")) return "female";
        if (name.contains("male") || name.contains("man") || name.contains("m0")) return "male";
        return "any";
    }

    /**
     * A match needs the same language plus a blank target country, the same country or a blank
     * candidate country. Otherwise the candidate's full tag is compared case-insensitively with
     * the target language at its start: for target hi-IN, candidate hi-US fails the first block
     * but matches here because hi-US starts with hi.
     */
    public static boolean localeMatches(Locale candidate, Locale target) {
        if (candidate == null) return false;
        if (candidate.getLanguage().equalsIgnoreCase(target.getLanguage())) {
            if (target.getCountry().isBlank()) return true;
            if (candidate.getCountry().equalsIgnoreCase(target.getCountry())) return true;
            if (candidate.getCountry().isBlank()) return true;
        }
        return candidate.toLanguageTag().regionMatches(true, 0, target.getLanguage(), 0, target.getLanguage().length());
    }
}
