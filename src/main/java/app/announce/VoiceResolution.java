/*
 * Immutable result holding a text-to-speech Voice that may be null, whether its locale was
 * acceptable, and an optional warning. equals and toString cover all three fields, a null voice or
 * warning equalling null. The getters return the public fields.
 */
package app.announce;

import kotlin.jvm.internal.Intrinsics;

public final class VoiceResolution {
    public final android.speech.tts.Voice voice;
    public final boolean localeOk;
    public final String warning;

    public VoiceResolution(android.speech.tts.Voice voice, boolean localeOk, String warning) {
        this.voice = voice;
        this.localeOk = localeOk;
        this.warning = warning;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VoiceResolution)) return false;
        VoiceResolution v = (VoiceResolution) other;
        return Intrinsics.areEqual(this.voice, v.voice) && this.localeOk == v.localeOk && Intrinsics.areEqual(this.warning, v.warning);
    }

    @Override
    public final int hashCode() {
        int voiceHash = (this.voice == null ? 0 : this.voice.hashCode()) * 31;
        // Computes (voiceHash*31 + Boolean.hashCode(localeOk))*31 + warningHash, where a null
        // voice or warning adds 0, true adds 1231 and false adds 1237.
        int result = ((voiceHash + Boolean.hashCode(this.localeOk)) * 31) + (this.warning == null ? 0 : this.warning.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "VoiceResolution(voice=" + this.voice + ", localeOk=" + this.localeOk + ", warning=" + this.warning + ")";
    }

    public android.speech.tts.Voice getVoice() { return voice; }
    public boolean getLocaleOk() { return localeOk; }
    public String getWarning() { return warning; }
}
