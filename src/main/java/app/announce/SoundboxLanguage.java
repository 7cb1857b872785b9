/*
 * Holds the per-language data for one spoken announcement: identifiers, display names, a BCP 47
 * tag and several text templates, all set once through the constructor. SoundboxSpeaker reads the
 * public fields directly: it passes bcp47 to Locale.forLanguageTag, copies disclaimerHint into
 * settings snapshots and events, and stores id in each announcement record.
 */
package app.announce;

public final class SoundboxLanguage {
    public final String id;
    public final String displayName;
    public final String nativeName;
    /**
     * SoundboxSpeaker turns this into a Locale, both to test engine support and to pick voices; a
     * tag such as hi-IN yields language hi and country IN.
     */
    public final String bcp47;
    public final String amountTemplate;
    public final String withPayerTemplate;
    public final String testTemplate;
    /**
     * Copied unchanged into the settings snapshot and into each announcement or voice-unavailable
     * event.
     */
    public final String disclaimerHint;
    public final String paiseClauseTemplate;

    public SoundboxLanguage(String id, String displayName, String nativeName, String bcp47, String amountTemplate,
                             String withPayerTemplate, String testTemplate, String disclaimerHint,
                             String paiseClauseTemplate) {
        this.id = id;
        this.displayName = displayName;
        this.nativeName = nativeName;
        this.bcp47 = bcp47;
        this.amountTemplate = amountTemplate;
        this.withPayerTemplate = withPayerTemplate;
        this.testTemplate = testTemplate;
        this.disclaimerHint = disclaimerHint;
        this.paiseClauseTemplate = paiseClauseTemplate;
    }

    /**
     * Two instances are equal only when all nine fields match; Objects.equals lets a null field
     * equal a null field.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SoundboxLanguage)) return false;
        SoundboxLanguage that = (SoundboxLanguage) o;
        if (!java.util.Objects.equals(id, that.id)) return false;
        if (!java.util.Objects.equals(displayName, that.displayName)) return false;
        if (!java.util.Objects.equals(nativeName, that.nativeName)) return false;
        if (!java.util.Objects.equals(bcp47, that.bcp47)) return false;
        if (!java.util.Objects.equals(amountTemplate, that.amountTemplate)) return false;
        if (!java.util.Objects.equals(withPayerTemplate, that.withPayerTemplate)) return false;
        if (!java.util.Objects.equals(testTemplate, that.testTemplate)) return false;
        if (!java.util.Objects.equals(disclaimerHint, that.disclaimerHint)) return false;
        if (!java.util.Objects.equals(paiseClauseTemplate, that.paiseClauseTemplate)) return false;
        return true;
    }

    /**
     * Folds the nine field hashes in declaration order, multiplying the running result by 31
     * before each addition; the same fields feed equals.
     */
    @Override public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + displayName.hashCode();
        result = 31 * result + nativeName.hashCode();
        result = 31 * result + bcp47.hashCode();
        result = 31 * result + amountTemplate.hashCode();
        result = 31 * result + withPayerTemplate.hashCode();
        result = 31 * result + testTemplate.hashCode();
        result = 31 * result + disclaimerHint.hashCode();
        result = 31 * result + paiseClauseTemplate.hashCode();
        return result;
    }

    /**
     * Lists every field as name=value, comma separated, inside SoundboxLanguage(...).
     */
    @Override public String toString() {
        return "SoundboxLanguage"
                + "(" + String.join(", ",
                "id=" + id,
                "displayName=" + displayName,
                "nativeName=" + nativeName,
                "bcp47=" + bcp47,
                "amountTemplate=" + amountTemplate,
                "withPayerTemplate=" + withPayerTemplate,
                "testTemplate=" + testTemplate,
                "disclaimerHint=" + disclaimerHint,
                "paiseClauseTemplate=" + paiseClauseTemplate
        ) + ")";
    }

    /**
     * Only some fields have getters; the template fields other than testTemplate are read through
     * their public fields.
     */
    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getNativeName() { return nativeName; }
    public String getBcp47() { return bcp47; }
    public String getDisclaimerHint() { return disclaimerHint; }
    public String getTestTemplate() { return testTemplate; }
}
