/*
 * Holds one announcement as an immutable value: id, dedup fingerprint, amount in paise with its
 * display form, payer hint, provider, spoken text, language, status, optional skip reason, offline
 * flag and epoch-millisecond timestamp. toMap exports it as a string-keyed map and adds a constant
 * bankVerified=false entry and a not-bank-verified disclaimer. equals covers all twelve fields.
 * hashCode and toString also fold in the constant bankVerified value. The getters expose some of
 * the public final fields.
 */
package app.announce;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class AnnouncementRecord {
    public final String id;
    public final String fingerprint;
    /**
     * Amount in paise, that is hundredths of a rupee; it is boxed so it can be null, and equals
     * and hashCode treat null as a value of its own.
     */
    public final Long amountPaise;
    public final String amountDisplay;
    public final String payerHint;
    public final String provider;
    public final String spokenText;
    public final String languageId;
    public final String status;
    public final String skipReason;
    public final boolean offline;
    public final long tsEpochMs;

    public AnnouncementRecord(
        String id,
        String fingerprint,
        Long amountPaise,
        String amountDisplay,
        String payerHint,
        String provider,
        String spokenText,
        String languageId,
        String status,
        String skipReason,
        boolean offline,

        long tsEpochMs
    ) {
        this.id = id;
        this.fingerprint = fingerprint;
        this.amountPaise = amountPaise;
        this.amountDisplay = amountDisplay;
        this.payerHint = payerHint;
        this.provider = provider;
        this.spokenText = spokenText;
        this.languageId = languageId;
        this.status = status;
        this.skipReason = skipReason;
        this.offline = offline;

        this.tsEpochMs = tsEpochMs;
    }

    /**
     * Builds a fourteen-entry map with keys in field order. bankVerified is always false and
     * disclaimer is always the same sentence. Null fields still appear as keys, mapped to null.
     */
    public final Map toMap() {
        return MapsKt.mapOf(
            new Pair("id", id),
            new Pair("fingerprint", fingerprint),
            new Pair("amountPaise", amountPaise),
            new Pair("amountDisplay", amountDisplay),
            new Pair("payerHint", payerHint),
            new Pair("provider", provider),
            new Pair("spokenText", spokenText),
            new Pair("languageId", languageId),
            new Pair("status", status),
            new Pair("skipReason", skipReason),
            new Pair("bankVerified", false),
            new Pair("offline", offline),

            new Pair("tsEpochMs", tsEpochMs),
            new Pair("disclaimer", "Detected notification \u2014 not bank-verified")
        );
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AnnouncementRecord)) return false;
        AnnouncementRecord p = (AnnouncementRecord) other;
        // Intrinsics.areEqual treats two nulls as equal, but status goes through
        // this.status.equals, so this record's status must be non-null.
        return Intrinsics.areEqual(this.id, p.id) && Intrinsics.areEqual(this.fingerprint, p.fingerprint) && Intrinsics.areEqual(this.amountPaise, p.amountPaise) && Intrinsics.areEqual(this.amountDisplay, p.amountDisplay) && Intrinsics.areEqual(this.payerHint, p.payerHint) && Intrinsics.areEqual(this.provider, p.provider) && Intrinsics.areEqual(this.spokenText, p.spokenText) && Intrinsics.areEqual(this.languageId, p.languageId) && this.status.equals(p.status) && Intrinsics.areEqual(this.skipReason, p.skipReason) && this.offline == p.offline && this.tsEpochMs == p.tsEpochMs;
    }

    @Override
    public final int hashCode() {
        // Rolling hash over the fields in declaration order, each step computing (previous +
        // fieldHash) * 31, with null fields adding 0; id and status are hashed without a null
        // check. Example: if id hashes to 1 and fingerprint is null, afterFingerprint is (1*31 +
        // 0)*31 = 961.
        int afterFingerprint = ((this.id.hashCode() * 31) + (this.fingerprint == null ? 0 : this.fingerprint.hashCode())) * 31;
        Long amount = this.amountPaise;
        int afterAmount = (afterFingerprint + (amount == null ? 0 : amount.hashCode())) * 31;
        String display = this.amountDisplay;
        int afterDisplay = (afterAmount + (display == null ? 0 : display.hashCode())) * 31;
        String payer = this.payerHint;
        int afterPayer = (afterDisplay + (payer == null ? 0 : payer.hashCode())) * 31;
        String providerName = this.provider;
        int afterProvider = (afterPayer + (providerName == null ? 0 : providerName.hashCode())) * 31;
        String spoken = this.spokenText;
        int afterSpoken = (afterProvider + (spoken == null ? 0 : spoken.hashCode())) * 31;
        String language = this.languageId;
        int afterLanguage = (afterSpoken + (language == null ? 0 : language.hashCode())) * 31;
        int afterStatus = (afterLanguage + this.status.hashCode()) * 31;
        String skip = this.skipReason;
        // Adds Boolean.hashCode(false) for the constant bankVerified slot between skipReason and
        // offline, mirroring its place in toMap and toString; it is the same for every record, so
        // it never separates two records.
        int afterBankVerified = (((afterStatus + (skip == null ? 0 : skip.hashCode())) * 31) + Boolean.hashCode(false)) * 31;
        return ((afterBankVerified + Boolean.hashCode(this.offline)) * 31) + Long.hashCode(this.tsEpochMs);
    }

    @Override
    public final String toString() {
        // bankVerified=false is literal text, placed where toMap puts that key.
        return "AnnouncementRecord(id=" + this.id + ", fingerprint=" + this.fingerprint + ", amountPaise=" + this.amountPaise + ", amountDisplay=" + this.amountDisplay + ", payerHint=" + this.payerHint + ", provider=" + this.provider + ", spokenText=" + this.spokenText + ", languageId=" + this.languageId + ", status=" + this.status + ", skipReason=" + this.skipReason + ", bankVerified=false, offline=" + this.offline + ", tsEpochMs=" + this.tsEpochMs + ")";
    }

    public String getSpokenText() { return spokenText; }
    public String getLanguageId() { return languageId; }
    public String getFingerprint() { return fingerprint; }
    public Long getAmountPaise() { return amountPaise; }
    public String getAmountDisplay() { return amountDisplay; }
    public String getPayerHint() { return payerHint; }
    public String getProvider() { return provider; }
}
