package app.parser;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.detection.Direction;
import app.detection.Disposition;
import app.detection.ParseResult;
import app.detection.RawNotification;
import kotlin.Pair;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/**
 * Shared parsing rules of the UPI and bank SMS parsers: one text per notification, keyword checks,
 * amounts, UTR / RRN references and payer names.
 */
public final class ParserSupport {
	/** Runs of white space; normalizedText collapses each to one space. */
	public static final Pattern PATTERN = Pattern.compile("\\s+");

	// A currency marker, then an amount with optional thousands commas and up to two decimals.
	private static final Pattern AMOUNT = Pattern.compile("(?i)(?:\u20b9|\\brs\\.?|\\binr)\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)");
	private static final Pattern UTR = Pattern.compile("(?i)\\b(?:utr|rrn|upi\\s*ref(?:erence)?|ref(?:erence)?)(?:\\s*(?:no|number|id))?\\.?\\s*[:#-]?\\s*(\\d{10,18})\\b");
	private static final Pattern PAYER_AFTER = Pattern.compile("(?i)\\b(?:from|by)\\s+([A-Za-z][A-Za-z .'&-]*)");
	private static final Pattern PAYER_BEFORE = Pattern.compile("(?i)([A-Za-z][A-Za-z .'&-]*?)\\s+(?:has sent|sent you)");
	private static final Set<String> STOP_WORDS = SetsKt.setOf("on", "via", "utr", "ref", "rrn", "upi", "no", "at", "to", "in", "for", "using", "txn", "has", "sent");

	/** Title, text and big text in one string, white space collapsed and trimmed. */
	public static String normalizedText(RawNotification notification) {
		List<String> parts = new ArrayList<>();
		for (String part : new String[]{notification.title, notification.text, notification.bigText}) {
			if (part != null && !StringsKt.isBlank(part)) parts.add(part);
		}
		return PATTERN.matcher(String.join(" ", parts)).replaceAll(" ").trim();
	}

	/** True when the text holds any of the keywords, ignoring case. */
	public static boolean containsAny(String text, List keywords) {
		return indexOfAny(text, keywords) != Integer.MAX_VALUE;
	}

	/** Where the earliest of the keywords starts in the text, ignoring case; Integer.MAX_VALUE when none does. */
	public static int indexOfAny(String text, List keywords) {
		String lower = text.toLowerCase(Locale.ROOT);
		int first = Integer.MAX_VALUE;
		for (Object keyword : keywords) {
			int at = lower.indexOf(((String) keyword).toLowerCase(Locale.ROOT));
			if (at >= 0 && at < first) first = at;
		}
		return first;
	}

	/** The first positive amount as Pair(paise, display such as "₹1,250.50"), or null. */
	public static Pair parseAmount(String text) {
		Matcher m = AMOUNT.matcher(text);
		while (m.find()) {
			try {
				BigDecimal rupees = new BigDecimal(m.group(1).replace(",", ""));
				long paise = rupees.movePointRight(2).longValueExact();
				if (paise > 0L) return new Pair(paise, display(rupees));
			} catch (ArithmeticException | NumberFormatException ignored) {
				// too many digits for paise: look at the next amount
			}
		}
		return null;
	}

	/** Rupees shown as "₹1,250.50". */
	public static String display(BigDecimal rupees) {
		return "\u20b9" + new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(rupees);
	}

	/** A UTR, RRN, UPI Ref or reference number of 10 to 18 digits, or null. */
	public static String findUtr(String text) {
		Matcher m = UTR.matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/** The name after "from" or "by", else before "has sent" / "sent you"; null when none. */
	public static String findPayerHint(String text) {
		Matcher after = PAYER_AFTER.matcher(text);
		while (after.find()) {
			String name = cleanName(after.group(1));
			if (name != null) return name;
		}
		Matcher before = PAYER_BEFORE.matcher(text);
		return before.find() ? cleanName(before.group(1)) : null;
	}

	// Keeps the words up to a stop word such as "on", "via", "UTR", "Ref", or up to a word that
	// ends a sentence.
	private static String cleanName(String raw) {
		StringBuilder name = new StringBuilder();
		for (String word : PATTERN.split(raw.trim())) {
			String bare = StringsKt.trim(word, '.', ',', '-', '&', '\'');
			if (bare.isEmpty() || STOP_WORDS.contains(bare.toLowerCase(Locale.ROOT))) break;
			if (name.length() > 0) name.append(' ');
			name.append(bare);
			if (word.endsWith(".") || word.endsWith(",")) break;
		}
		return name.length() >= 2 ? name.toString() : null;
	}

	public static ParseResult createResult(String parserId, Disposition disposition, Direction direction, double confidence, String reason, Long amountPaise, String amountDisplay, String utrOrRrn, String payerHint, String normalizedSummary) {
		return new ParseResult(disposition, direction, amountPaise, amountDisplay, utrOrRrn, payerHint, confidence, parserId, "1.0.0", reason, normalizedSummary);
	}

	/**
	 * A set mask bit takes the default, null, instead of the argument: 0x40 amount, 0x80 display,
	 * 0x100 UTR, 0x200 payer hint, 0x400 summary.
	 */
	public static ParseResult createResultWithDefaults(String parserId, Disposition disposition, Direction direction, double confidence, String reason, Long amountPaise, String amountDisplay, String utrOrRrn, String payerHint, int mask) {
		return createResult(parserId, disposition, direction, confidence, reason,
				(mask & 0x40) != 0 ? null : amountPaise,
				(mask & 0x80) != 0 ? null : amountDisplay,
				(mask & 0x100) != 0 ? null : utrOrRrn,
				(mask & 0x200) != 0 ? null : payerHint,
				null);
	}
}
