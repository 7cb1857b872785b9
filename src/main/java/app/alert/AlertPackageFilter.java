package app.alert;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

import app.parser.BankSmsParser;
import app.payment.parse.PaymentSourceHandler;

/**
 * The detection settings in their own preferences file (the keys DetectionBridge writes) and the
 * packages the merchant lets through.
 */
public final class AlertPackageFilter {
    /** Every package the parser registry serves. */
    public static final Set<String> DEFAULT_PACKAGES = new PaymentSourceHandler().getPackageNames();
    /** The SMS apps, whose notifications take the bank SMS branch. */
    public static final Set<String> messagingPackages = BankSmsParser.DEFAULT_PACKAGES;

    public final SharedPreferences prefs;

    public AlertPackageFilter(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("wolet_detection", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /** The stored set, else all of DEFAULT_PACKAGES. */
    public LinkedHashSet<String> getEnabledPackages() {
        Set<String> stored = prefs.getStringSet("enabled_packages", null);
        return new LinkedHashSet<>(stored != null ? stored : DEFAULT_PACKAGES);
    }
}
