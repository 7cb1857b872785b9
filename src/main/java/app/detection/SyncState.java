package app.detection;

/** Upload state of a queued record: PENDING when queued, FAILED after an upload that did not land. */
public enum SyncState {
	PENDING,
	FAILED
}
