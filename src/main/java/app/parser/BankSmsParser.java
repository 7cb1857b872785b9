/*
 * Extracts incoming credits from bank SMS shown by common messaging apps. parseCredits finds each
 * phrase like 'Rs. 1,250.50 credited', turns the amount into paise and searches the 220 characters
 * after it for a UPI reference with payer name, else a UTR and payer hint through ParserSupport,
 * plus four account digits, yielding one candidate credit per phrase. parse keeps only the first
 * and otherwise reports the text as unrelated.
 */
package app.parser;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlin.text.StringsKt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.detection.Direction;
import app.detection.Disposition;
import app.detection.ParseResult;
import app.detection.RawNotification;

public final class BankSmsParser implements ParserVersion {

	/**
	 * Messaging apps whose notifications this parser reads.
	 */
	public static final Set DEFAULT_PACKAGES = SetsKt.setOf(new String[]{"com.google.android.apps.messaging", "com.android.mms", "com.android.messaging", "com.samsung.android.messaging"});
	public static final Pattern CREDIT_PATTERN;
	public static final Pattern DEBIT_PATTERN;
	public static final Pattern UPI_REFERENCE_PATTERN;
	public static final Pattern ACCOUNT_PATTERN;
	public final Set supportedPackages = DEFAULT_PACKAGES;


	@Override
	public final String getParserId() {
		return "bank_sms";
	}


	@Override
	public final String getParserVersion() {
		return "1.0.0";
	}


	/**
	 * Text from an unsupported package also ends here as REJECTED_UNRELATED, since parseCredits
	 * returns an empty list for it; later credits in the same text are dropped.
	 */
	@Override
    public final ParseResult parse(RawNotification n) {
        List<ParseResult> results = parseCredits(n);
        ParseResult first;
		if (results.isEmpty()) {
			first = null;
		} else {
			first = (ParseResult) results.get(0);
		}
        ParseResult r;
		if (first != null) {
			r = first;
		} else {
            first = ParserSupport.createResultWithDefaults("bank_sms", Disposition.REJECTED_UNRELATED, Direction.UNKNOWN, 0.8, "Not a bank credit SMS", null, null, null, null, 1984);
            r = first;
        }
        return r;
    }

	@Override
	public final Set getSupportedPackages() {
		return this.supportedPackages;
	}

	/**
	 * Empty for an unsupported package, blank text or no credit phrase; amounts that are zero or
	 * don't fit a long add no entry.
	 */
	public final List parseCredits(RawNotification n) {
        String cand;
        if (getSupportedPackages().contains(n.packageName)) {
            cand = ParserSupport.normalizedText(n);
            if (StringsKt.isBlank(cand)) {
				return CollectionsKt.emptyList();
			}

            // Debit wording with no credited amount ends the search at once; text with both still
            // yields its credits.
            boolean debit = DEBIT_PATTERN.matcher(cand).find();
            if (debit && !CREDIT_PATTERN.matcher(cand).find()) {
                return CollectionsKt.emptyList();
            }

            ArrayList results = new ArrayList();
            Matcher m = CREDIT_PATTERN.matcher(cand);
			while (m.find()) {
                String numberGroup = m.group(1);
                if (numberGroup == null) continue;
                String amountStr = StringsKt.replace(numberGroup, ",", "", false);
                // only the text right after the amount is searched for reference, payer and account
                int segEnd = Math.min(cand.length(), m.end() + 220);
                String seg = cand.substring(m.end(), segEnd);
                long paise;
                try {
                    // Example: '1250.50' moved two places right is 125050 paise; a value beyond
                    // the long range throws and, like zero, is skipped.
                    BigDecimal bd = new BigDecimal(amountStr);
                    paise = bd.movePointRight(2).longValueExact();
                    if (paise <= 0L) continue;
                } catch (Exception e) {
                    continue;
                }
                // A match like 'UPI/ABC/1234567890/Payer Name' supplies both the 10 to 18 digit
                // reference and the payer name; without one, ParserSupport searches the same
                // segment separately.
                Matcher upiMatch = UPI_REFERENCE_PATTERN.matcher(seg);
                boolean upiFound = upiMatch.find();
                String utr;
                if (upiFound) {
                    utr = upiMatch.group(1);
                } else {
                    utr = ParserSupport.findUtr(seg);
                }
                String payer;
                if (upiFound) {
                    String payerRaw = upiMatch.group(2);
                    if (payerRaw != null) {
                        payer = StringsKt.trim(payerRaw).toString();
                    } else {
                        payer = null;
                    }
                } else {
                    payer = ParserSupport.findPayerHint(seg);
                }
                String trimmed;
                String payerHint;
                // Payer hints lose surrounding whitespace, then edge dots and commas, and are
                // dropped when shorter than two characters.
                if (payer == null || (trimmed = StringsKt.trim(payer).toString()) == null
                        || (payerHint = StringsKt.trim(trimmed, '.', ',')) == null || payerHint.length() < 2) {
                    payerHint = null;
                }
                Matcher accountMatch = ACCOUNT_PATTERN.matcher(seg);
                // Captures the four digits after 'A/c', skipping an optional 'no.' and masking Xs,
                // so 'A/c no. XX1234' gives 1234.
                String account = accountMatch.find() ? accountMatch.group(1) : null;
                StringBuilder sb = new StringBuilder();
                sb.append("CREDIT \u20b9").append(amountStr);
                if (payerHint != null) {
                    sb.append(" from ").append(payerHint);
                }
                if (utr != null) {
                    sb.append(" UTR ").append(utr);
                }
                if (account != null) {
                    sb.append(" A/c \u2022\u2022\u2022\u2022").append(account);
                }
                sb.append(" (from bank SMS)");
                String normalizedSummary = sb.toString();
                // Confidence is 0.9 when a reference was found and 0.74 without; the summary reads
                // like 'CREDIT ₹1250.50 from Payer Name UTR 1234567890 A/c ••••1234 (from bank
                // SMS)'.
                ParseResult result = ParserSupport.createResult("bank_sms", Disposition.CANDIDATE_CREDIT, Direction.CREDIT, utr != null ? 0.9 : 0.74, "Bank SMS credit \u2014 not a bank-verified settlement", Long.valueOf(paise), "\u20b9".concat(amountStr), utr, payerHint, normalizedSummary);
                results.add(result);
            }
            return results;
        }
        return CollectionsKt.emptyList();
    }

	static  {
		// Patterns are case-insensitive; the credit pattern needs whitespace then 'credited' right
		// after the amount, so 'Rs.500 credited' matches but 'Rs.500 has been credited' does not.
		CREDIT_PATTERN = Pattern.compile(
				"(?i)(?:inr|rs\\.?|\u20b9)\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s+credited");
		DEBIT_PATTERN = Pattern.compile("(?i)\\b(?:debited|withdrawn|spent)\\b");
		UPI_REFERENCE_PATTERN = Pattern.compile(
					"(?i)UPI/[A-Z0-9]{2,8}/(\\d{10,18})/([A-Za-z][A-Za-z .]{1,40})");
		ACCOUNT_PATTERN = Pattern.compile("(?i)A/c\\s*(?:no\\.?)?\\s*X*(\\d{4})\\b");
	}
}
