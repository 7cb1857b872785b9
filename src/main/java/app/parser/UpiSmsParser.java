/*
 * Classifies a notification from a configured package by keyword search over its normalized text,
 * producing one ParseResult whose disposition marks it as unsupported, malformed, refund, debit,
 * unrelated, missing amount or candidate credit. Each instance carries its own id, package set and
 * credit, debit and refund keyword lists, and the fixed DEFAULT_CREDIT_KEYWORDS are always added
 * to the credit check. Amount, UTR and payer hint extraction is delegated to ParserSupport.
 */
package app.parser;

import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.Set;

import app.detection.Direction;
import app.detection.Disposition;
import app.detection.ParseResult;
import app.detection.RawNotification;

public abstract class UpiSmsParser implements ParserVersion {
	public final String parserId;
	public final Set supportedPackages;
	public final List creditKeywords;
	public final List debitKeywords;
	public final List refundKeywords;
	/**
	 * Credit phrases always checked in addition to an instance's own list; the broad 'to you'
	 * makes any text containing it count as credit wording.
	 */
	public static final List DEFAULT_CREDIT_KEYWORDS = CollectionsKt.listOf(new String[]{"credited", "deposited", "sent to you", "sent you", "paid you", "paid to you", "to you"});


	/**
	 * The keyword lists are kept as the references passed, so later changes by the caller show up
	 * in parsing.
	 */
	public UpiSmsParser(String parserId, Set supportedPackages, List creditKeywords, List debitKeywords, List refundKeywords) {
		this.parserId = parserId;
		this.supportedPackages = supportedPackages;
		this.creditKeywords = creditKeywords;
		this.debitKeywords = debitKeywords;
		this.refundKeywords = refundKeywords;
	}

	@Override // app.parser.ParserVersion
	public final String getParserId() {
		return this.parserId;
	}

	@Override // app.parser.ParserVersion
	public final String getParserVersion() {
		return "1.0.0";
	}

	/**
	 * Checks run in a fixed order, and the first that applies decides: unsupported package, empty
	 * text, refund, debit before any credit wording, no credit, missing amount, then candidate credit.
	 */
	@Override // app.parser.ParserVersion
	public final ParseResult parse(RawNotification rawNotification) {
        // A package outside the set is rejected with confidence 0.95 before any text is read.
        if (!getSupportedPackages().contains(rawNotification.packageName)) {
            return ParserSupport.createResultWithDefaults(
					this.parserId,
                    Disposition.REJECTED_UNSUPPORTED_PROVIDER,
                    Direction.UNKNOWN,
                    0.95,
                    "Package not supported by ".concat(this.parserId),
                    null,
                    null,
                    null,
                    null,
                    1984
			);
        }

        String cand = ParserSupport.normalizedText(rawNotification);
        if (kotlin.text.StringsKt.isBlank(cand)) {
            return ParserSupport.createResultWithDefaults(
					this.parserId,
                    Disposition.REJECTED_MALFORMED,
                    Direction.UNKNOWN,
                    0.9,
                    "Empty notification text",
                    null,
                    null,
                    null,
                    null,
                    1984
			);
        }

        // All three keyword checks run up front, but only their combination below decides; refund
        // wording wins even when credit wording is present.
        boolean isRefund = ParserSupport.containsAny(cand, this.refundKeywords);
        boolean isDebit = ParserSupport.containsAny(cand, this.debitKeywords);
        boolean hasCredit = ParserSupport.containsAny(cand, this.creditKeywords) || ParserSupport.containsAny(cand, DEFAULT_CREDIT_KEYWORDS);
        // Debit wording decides where it comes before all credit wording, as in "debited ... credited to
        // <payee>"; credit wording at the same place wins, so "sent to you" is no "sent to" debit.
        boolean debitFirst = ParserSupport.indexOfAny(cand, this.debitKeywords) < Math.min(ParserSupport.indexOfAny(cand, this.creditKeywords), ParserSupport.indexOfAny(cand, DEFAULT_CREDIT_KEYWORDS));
        kotlin.Pair parsed;
        // Refund and debit results still carry the amount and reference when found; parseAmount
        // runs once for the paise and again for the display text.
        if (isRefund) {
            parsed = ParserSupport.parseAmount(cand);
            Long paise = (parsed != null) ? (Long) parsed.getFirst() : null;
            parsed = ParserSupport.parseAmount(cand);
            String display1 = (parsed != null) ? (String) parsed.getSecond() : null;
            String rrn1 = ParserSupport.findUtr(cand);
            ParseResult result1 = ParserSupport.createResultWithDefaults(
                    this.parserId,
                    Disposition.REJECTED_REFUND,
                    Direction.REFUND,
                    0.88,
                    "Refund wording — not treated as incoming credit",
                    paise,
                    display1,
                    rrn1,
                    null,
                    1536
			);
            return result1;
        } else if (isDebit && debitFirst) {
            parsed = ParserSupport.parseAmount(cand);
            Long paise = (parsed != null) ? (Long) parsed.getFirst() : null;
            parsed = ParserSupport.parseAmount(cand);
            String display1 = (parsed != null) ? (String) parsed.getSecond() : null;
            String rrn1 = ParserSupport.findUtr(cand);
            ParseResult result1 = ParserSupport.createResultWithDefaults(
                    this.parserId,
                    Disposition.REJECTED_DEBIT,
                    Direction.DEBIT,
                    0.86,
                    "Debit / payout wording — rejected",
                    paise,
                    display1,
                    rrn1,
                    null,
                    1536
			);
            return result1;
        } else if (!hasCredit) {
            ParseResult result1 = ParserSupport.createResultWithDefaults(
                    this.parserId,
                    Disposition.REJECTED_UNRELATED,
                    Direction.UNKNOWN,
                    0.8,
                    "No incoming-credit indicators",
                    null,
                    null,
                    null,
                    null,
                    1984
			);
            return result1;
        }

		parsed = ParserSupport.parseAmount(cand);
		// Credit wording without an amount is still reported with a credit direction, UTR and
		// payer hint at confidence 0.7, keeping it apart from unrelated text.
		if (parsed == null) {
			String utr = ParserSupport.findUtr(cand);
			String payerHint = ParserSupport.findPayerHint(cand);
			ParseResult result1 = ParserSupport.createResultWithDefaults(
					this.parserId,
					Disposition.REJECTED_MISSING_AMOUNT,
					Direction.CREDIT,
					0.7,
					"Credit-like text but amount not present",
					null,
					null,
					utr,
					payerHint,
					1216
			);
			return result1;
		}

		Long paise = (Long) parsed.getFirst();
        String display = (String) parsed.getSecond();
        String utr = ParserSupport.findUtr(cand);
        String payerHint = ParserSupport.findPayerHint(cand);

        // A reference raises confidence from 0.78 to 0.92; the summary ends with ' UTR <ref>' or '
        // (no UTR in notification)', as in 'CREDIT <amount> from <payer> UTR <ref>'.
        double confidence = (utr != null) ? 0.92 : 0.78;
        String summary = "CREDIT " + display +
                         (payerHint != null ? " from " + payerHint : "") +
						 (utr != null ? " UTR " + utr : " (no UTR in notification)");

		ParseResult result = ParserSupport.createResult(
				this.parserId,
                Disposition.CANDIDATE_CREDIT,
                Direction.CREDIT,
                confidence,
                "Possible incoming UPI credit candidate — not bank-verified",
                paise,
                display,
                utr,
                payerHint,
                summary
		);
		return result;
	}

	@Override // app.parser.ParserVersion
	public final Set getSupportedPackages() {
		return this.supportedPackages;
	}
}
