package app.announce;

/** Why an announcement was not spoken. */
public enum SkipReason {
    NOT_CREDIT_CANDIDATE,
    AMBIGUOUS_DIRECTION,
    MISSING_AMOUNT,
    LOW_CONFIDENCE,
    DISABLED,
    QUIET_HOURS,
    DUPLICATE,
    VOICE_UNAVAILABLE,
    TTS_ERROR
}
