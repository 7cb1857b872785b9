/*
 * Static helpers for payment announcements. buildSpokenText fills a language's templates with the
 * amount, an optional payer and a provider prefix. providerName turns a notifying package into a
 * display name, and buildSpokenText leaves "UPI" and "Test" unspoken. buildFingerprint forms a
 * package|amount|payer key, and isInQuietHours checks the current hour against a window. The
 * instance method getInstance lazily creates the shared SoundboxSpeaker.
 */
package app.announce;

import android.content.Context;

import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public final class AnnouncementText {
    /**
     * Build the spoken sentence from the language's templates.
     * Templates may contain {rupees}, {paise_clause}, {paise}, {amount_phrase}, {payer}.
     */
    public static String buildSpokenText(SoundboxLanguage language, long amountPaise, String payerHintValue, boolean includePayer, String provider) {
        // Integer division splits the amount, so 12345 paise gives rupees 123 and paise 45. 500
        // gives paise 0, so the paise clause is empty, as it is for any negative remainder.
        long rupees = amountPaise / 100;
        int paise = (int) (amountPaise % 100);
        String paiseClause = paise > 0 ? StringsKt.replace(language.paiseClauseTemplate, "{paise}", String.valueOf(paise), false) : "";

        String amountPhrase = StringsKt.replace(language.amountTemplate, "{rupees}", String.valueOf(rupees), false);
        amountPhrase = StringsKt.replace(amountPhrase, "{paise_clause}", paiseClause, false);
        // Collapsing whitespace runs and trimming removes the gap an empty {paise_clause} would
        // leave.
        String amountPhraseStr = Pattern.compile("\\s+").matcher(amountPhrase).replaceAll(" ");
        amountPhrase = StringsKt.trim(amountPhraseStr).toString();

        String result;
        if (includePayer && payerHintValue != null && !StringsKt.isBlank(payerHintValue)) {
            String withPayer = language.withPayerTemplate;
            withPayer = StringsKt.replace(withPayer, "{amount_phrase}", amountPhrase, false);
            String payerStr = StringsKt.trim(payerHintValue).toString();
            withPayer = StringsKt.replace(withPayer, "{payer}", payerStr, false);
            String withPayerStr = Pattern.compile("\\s+").matcher(withPayer).replaceAll(" ");
            result = StringsKt.trim(withPayerStr).toString();
        } else {
            result = amountPhrase;
        }

        String providerStr = StringsKt.trim(provider).toString();
        if (providerStr.length() == 0) return result;
        // Generic names are not announced; any other non-blank provider is prefixed, so "Paytm"
        // with phrase P gives "Paytm. P".
        if (providerStr.equalsIgnoreCase("UPI") || providerStr.equalsIgnoreCase("Test")) {
            return result;
        }
        return providerStr + ". " + result;
    }

    /**
     * Both hours first pass through normalizeHour with 23; the window then runs from start
     * inclusive to end exclusive. Start 22 and end 6 wrap: hours 22, 23 and 0 to 5 are quiet.
     * Start 9 and end 17 make 9 to 16 quiet.
     */
    public static boolean isInQuietHours(boolean enabled, int startHour, int endHour) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
        if (!enabled) return false;
        int s = app.payment.parse.SoundboxUtils.normalizeHour(startHour, 23);
        int e = app.payment.parse.SoundboxUtils.normalizeHour(endHour, 23);
        // equal start and end hours mean quiet all day; otherwise the window may wrap past midnight
        if (s == e) return true;
        return s < e ? (hour >= s && hour < e) : (hour >= s || hour < e);
    }

    /**
     * Unlisted packages yield their last dot-separated segment, so "com.example.wallet" gives
     * "wallet". A name without dots comes back whole, and null gives "UPI".
     */
    public static String providerName(String packageName) {
        switch (packageName != null ? packageName : "") {
            case "com.phonepe.app":
            case "com.phonepe.app.business": return "PhonePe";
            case "net.one97.paytm":
            case "com.paytm.business": return "Paytm";
            case "com.google.android.apps.nbu.paisa.user": return "Google Pay";
            case "in.org.npci.upiapp": return "BHIM";
            case "com.bharatpe.app": return "BharatPe";
            case "com.samsung.android.messaging":
            case "com.google.android.apps.messaging":
            case "com.android.messaging":
            case "com.android.mms": return "Bank SMS";
            default: {}
        }
        if (packageName != null) {
            int idx = packageName.lastIndexOf('.', StringsKt.getLastIndex(packageName));
            return idx == -1 ? packageName : packageName.substring(idx + 1, packageName.length());
        }
        return "UPI";
    }

    /**
     * The payer is trimmed and lower-cased with Locale.ROOT, and null or blank becomes "-". For
     * example ("com.phonepe.app", 12345, " ABC Store ") gives "com.phonepe.app|12345|abc store".
     */
    public static String buildFingerprint(String packageName, long amountPaise, String payerHint) {
        String payerPart = "-";
        if (payerHint != null) {
            String trimmed = StringsKt.trim(payerHint).toString();
            if (trimmed != null) {
                String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
                if (lower.length() <= 0) {
                    lower = null;
                }
                if (lower != null) {
                    payerPart = lower;
                }
            }
        }
        return packageName + "|" + amountPaise + "|" + payerPart;
    }

    /**
     * The unlocked first read skips synchronisation once the speaker exists. The speaker is built
     * from the application context, so the context the caller passed is not kept.
     */
    public SoundboxSpeaker getInstance(Context context) {
        SoundboxSpeaker local = SoundboxSpeaker.instance;
        if (local != null) {
            return local;
        }
        // lazily created singleton, checked again under the lock
        synchronized (SoundboxSpeaker.class) {
            SoundboxSpeaker inst = SoundboxSpeaker.instance;
            if (inst == null) {
                android.content.Context appContext = context.getApplicationContext();
                inst = new SoundboxSpeaker(appContext);
                SoundboxSpeaker.instance = inst;
            }
            return inst;
        }
    }
}
