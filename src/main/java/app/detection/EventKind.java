package app.detection;

/** The listener event a raw notification came from. */
public enum EventKind {
	POSTED,
	UPDATED,
	REMOVED
}
