/*
 * Immutable outcome of running one parser over one notification: a disposition and direction, the
 * amount in paise with its display text, an optional UTR or RRN reference and payer hint, a
 * confidence score, the producing parser's id and version, a reason and a one-line summary. The
 * parsers build it through ParserSupport, copy derives a variant with selected fields replaced,
 * and equals, hashCode and toString treat all eleven fields as the value.
 */
package app.detection;

import kotlin.jvm.internal.Intrinsics;

public final class ParseResult {
	public final Disposition disposition;

	public final Direction direction;

	/**
	 * Amount in paise (hundredths of a rupee), or null when no amount was found; the bank SMS
	 * parser turns 1250.50 into 125050.
	 */
	public final Long amountPaise;

	public final String amountDisplay;

	public final String utrOrRrn;

	public final String payerHint;

	/**
	 * Parser's certainty in the disposition; the parsers here use fixed values between 0.7 and
	 * 0.95.
	 */
	public final double confidence;

	public final String parserId;

	public final String parserVersion;

	/**
	 * Human-readable explanation of the disposition; the constructor rejects null here, unlike for
	 * the other String fields.
	 */
	public final String reason;

	public final String normalizedSummary;

	public ParseResult(Disposition disposition, Direction direction, Long amountPaise, String amountDisplay, String utrOrRrn, String payerHint, double confidence, String parserId, String parserVersion, String reason, String normalizedSummary) {
		Intrinsics.checkNotNullParameter(disposition, "disposition");
		Intrinsics.checkNotNullParameter(direction, "direction");
		Intrinsics.checkNotNullParameter(reason, "reason");
		this.disposition = disposition;
		this.direction = direction;
		this.amountPaise = amountPaise;
		this.amountDisplay = amountDisplay;
		this.utrOrRrn = utrOrRrn;
		this.payerHint = payerHint;
		this.confidence = confidence;
		this.parserId = parserId;
		this.parserVersion = parserVersion;
		this.reason = reason;
		this.normalizedSummary = normalizedSummary;
	}

	/**
	 * Each mask bit decides one field: set keeps src's value, clear takes the argument, with 0x1
	 * disposition, 0x10 utrOrRrn, 0x20 payerHint, 0x40 confidence, 0x200 reason and 0x400
	 * normalizedSummary. Direction, amount, display text, parser id and version always come from
	 * src. For example, mask 0x670 keeps everything except disposition, so only the passed
	 * disposition changes.
	 */
	public static ParseResult copy(ParseResult src, Disposition disposition, String utrOrRrn, String payerHint, double confidence, String reason, String normalizedSummary, int mask) {
		Disposition ourDisp;
		if ((mask & 1) != 0) {
			ourDisp = src.disposition;
		} else {
			ourDisp = disposition;
		}
		Direction srcDir = src.direction;
		Long srcAmt = src.amountPaise;
		String srcDisp = src.amountDisplay;

		String srcUtr;
		if ((mask & 0x10) != 0) {
			srcUtr = src.utrOrRrn;
		} else {
			srcUtr = utrOrRrn;
		}

		String srcPayerHint;
		if ((mask & 0x20) != 0) {
			srcPayerHint = src.payerHint;
		} else {
			srcPayerHint = payerHint;
		}

		double srcConfidence;
		if ((mask & 0x40) != 0) {
			srcConfidence = src.confidence;
		} else {
			srcConfidence = confidence;
		}

		String parserId = src.parserId;
		String parserVersion = src.parserVersion;

		String ourReason;
		if ((mask & 0x200) != 0) {
			ourReason = src.reason;
		} else {
			ourReason = reason;
		}

		String ourSummary;
		if ((mask & 0x400) != 0) {
			ourSummary = src.normalizedSummary;
		} else {
			ourSummary = normalizedSummary;
		}
		// A null disposition or reason taken from the arguments fails here, with the same message
		// the constructor would give.
		Intrinsics.checkNotNullParameter(ourDisp, "disposition");
		Intrinsics.checkNotNullParameter(srcDir, "direction");
		Intrinsics.checkNotNullParameter(ourReason, "reason");
		return new ParseResult(ourDisp, srcDir, srcAmt, srcDisp, srcUtr, srcPayerHint, srcConfidence, parserId, parserVersion, ourReason, ourSummary);
	}

	/**
	 * Compares all eleven fields; confidence goes through Double.compare, so two NaN values count
	 * as equal while 0.0 and -0.0 do not.
	 */
	@Override // java.lang.Object
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ParseResult)) {
			return false;
		}

		ParseResult other1 = (ParseResult) other;
		if (disposition != other1.disposition) {
			return false;
		} else if (direction != other1.direction) {
			return false;
		} else if (!Intrinsics.areEqual(amountPaise, other1.amountPaise)) {
			return false;
		} else if (!Intrinsics.areEqual(amountDisplay, other1.amountDisplay)) {
			return false;
		} else if (!Intrinsics.areEqual(utrOrRrn, other1.utrOrRrn)) {
			return false;
		} else if (!Intrinsics.areEqual(payerHint, other1.payerHint)) {
			return false;
		} else if (Double.compare(confidence, other1.confidence) != 0) {
			return false;
		} else if (!Intrinsics.areEqual(parserId, other1.parserId)) {
			return false;
		} else if (!Intrinsics.areEqual(parserVersion, other1.parserVersion)) {
			return false;
		} else if (!Intrinsics.areEqual(reason, other1.reason)) {
			return false;
		} else {
			return Intrinsics.areEqual(normalizedSummary, other1.normalizedSummary);
		}
	}

	/**
	 * Folds every field, in declaration order, into the usual multiply-by-31 sum, with null
	 * nullable fields counting as 0, so equal results hash equally.
	 */
	@Override // java.lang.Object
	public int hashCode() {
		int result = disposition.hashCode();
		int directionHash = direction.hashCode();
		int amountHash = amountPaise == null ? 0 : amountPaise.hashCode();
		int displayHash = amountDisplay == null ? 0 : amountDisplay.hashCode();
		int utrHash = utrOrRrn == null ? 0 : utrOrRrn.hashCode();
		int payerHash = payerHint == null ? 0 : payerHint.hashCode();
		int parserIdHash = parserId == null ? 0 : parserId.hashCode();
		int confidenceHash = Double.hashCode(confidence);
		int versionHash = parserVersion == null ? 0 : parserVersion.hashCode();
		int reasonHash = reason.hashCode();
		return ((reasonHash + ((versionHash + ((parserIdHash + ((((utrHash + ((displayHash + ((amountHash + ((directionHash + (result * 31)) * 31)) * 31)) * 31)) * 31) + payerHash) * 31) + confidenceHash) * 31)) * 31)) * 31) + (normalizedSummary != null ? normalizedSummary.hashCode() : 0);
	}

	@Override // java.lang.Object
	public String toString() {
		return "ParseResult(disposition=" + disposition + ", direction=" + direction + ", amountPaise=" + amountPaise + ", amountDisplay=" + amountDisplay + ", utrOrRrn=" + utrOrRrn + ", payerHint=" + payerHint + ", confidence=" + confidence + ", parserId=" + parserId + ", parserVersion=" + parserVersion + ", reason=" + reason + ", normalizedSummary=" + normalizedSummary + ")";
	}

	public Disposition getDisposition() { return disposition; }
	public Direction getDirection() { return direction; }
	public String getAmountDisplay() { return amountDisplay; }
	public Long getAmountPaise() { return amountPaise; }
	public String getUtrOrRrn() { return utrOrRrn; }
	public String getPayerHint() { return payerHint; }
	public double getConfidence() { return confidence; }
	public String getParserId() { return parserId; }
	public String getParserVersion() { return parserVersion; }
	public String getNormalizedSummary() { return normalizedSummary; }
	public String getReason() { return reason; }
}
