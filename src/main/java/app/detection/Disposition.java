package app.detection;

/** What a parse decided about one notification. */
public enum Disposition {
	CANDIDATE_CREDIT,
	REJECTED_UNRELATED,
	REJECTED_UNSUPPORTED_PROVIDER,
	REJECTED_MALFORMED,
	REJECTED_REFUND,
	REJECTED_DEBIT,
	REJECTED_MISSING_AMOUNT
}
