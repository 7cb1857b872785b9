package app.detection;

/** Which way the money moved, as far as the wording tells. */
public enum Direction {
	CREDIT,
	DEBIT,
	REFUND,
	UNKNOWN
}
