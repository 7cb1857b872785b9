/*
 * Text-to-speech progress listener whose callbacks, including both onError overloads, all do
 * nothing, for speech whose progress needs no handling.
 */
package app.announce;

public final class SilentUtteranceListener extends android.speech.tts.UtteranceProgressListener {
    public SilentUtteranceListener() { }

    @Override
    public final void onStart(String utteranceId) { }

    @Override
    public final void onDone(String utteranceId) { }

    @Override
    public final void onError(String utteranceId) { }

    @Override
    public final void onError(String utteranceId, int errorCode) { }
}
