/*
 * Entry in the local upload queue: a raw notification, its parse result and a fingerprint, plus
 * retry bookkeeping made of an attempt count, last error, sync state and last retry time.
 * Instances are immutable, so each attempt produces a new entry through copy, which keeps the
 * identity fields and queue time and swaps only the parse and the retry-related fields; equals and
 * hashCode cover all nine fields.
 */
package app.detection;

import kotlin.jvm.internal.Intrinsics;

public final class QueuedDetection {
	public final String localId;

	public final String fingerprint;

	public final RawNotification raw;

	public final ParseResult parse;

	/**
	 * Time the entry was queued, in epoch milliseconds; copy never changes it.
	 */
	public final long queuedAtEpochMs;

	/**
	 * Number of upload tries so far; the class never changes it itself, callers pass the new count
	 * to copy.
	 */
	public final int uploadAttempts;

	public final String lastError;

	public final SyncState syncState;

	/**
	 * Nullable epoch-millisecond time of the latest retry.
	 */
	public final Long lastRetryAtEpochMs;

	public QueuedDetection(String localId, String fingerprint, RawNotification raw, ParseResult parseResult, long queuedAtEpochMs, int uploadAttempts, String lastError, SyncState syncState, Long lastRetryAtEpochMs) {
		Intrinsics.checkNotNullParameter(localId, "localId");
		Intrinsics.checkNotNullParameter(syncState, "syncState");
		this.localId = localId;
		this.fingerprint = fingerprint;
		this.raw = raw;
		this.parse = parseResult;
		this.queuedAtEpochMs = queuedAtEpochMs;
		this.uploadAttempts = uploadAttempts;
		this.lastError = lastError;
		this.syncState = syncState;
		this.lastRetryAtEpochMs = lastRetryAtEpochMs;
	}

	/**
	 * Set mask bits keep the source value, clear bits take the argument: 0x8 parse, 0x20
	 * uploadAttempts, 0x40 lastError, 0x80 syncState, 0x100 lastRetryAtEpochMs. localId,
	 * fingerprint, raw and queuedAtEpochMs always come from the source. For example, recording a
	 * failed attempt with mask 0x8 keeps the parse and replaces the count, error, state and retry
	 * time with the passed values.
	 */
	public static QueuedDetection copy(QueuedDetection queuedDetection, ParseResult parseResult, int uploadAttempts, String lastError, SyncState syncState, Long lastRetryAtEpochMs, int mask) {
		ParseResult ourParseResult;
		if ((mask & 8) != 0) {
			ourParseResult = queuedDetection.parse;
		} else {
			ourParseResult = parseResult;
		}
		long jQueuedAtEpochMs = queuedDetection.queuedAtEpochMs;

		int ourUploadAttempts;
		if ((mask & 0x20) != 0) {
			ourUploadAttempts = queuedDetection.uploadAttempts;
		} else {
			ourUploadAttempts = uploadAttempts;
		}
		String ourLastError;
		if ((mask & 0x40) != 0) {
			ourLastError = queuedDetection.lastError;
		} else {
			ourLastError = lastError;
		}
		SyncState ourSyncState;
		if ((mask & 0x80) != 0) {
			ourSyncState = queuedDetection.syncState;
		} else {
			ourSyncState = syncState;
		}
		Long ourLastRetryEpoch;
		if ((mask & 0x100) != 0) {
			ourLastRetryEpoch = queuedDetection.lastRetryAtEpochMs;
		} else {
			ourLastRetryEpoch = lastRetryAtEpochMs;
		}
		// localId comes from an entry that already passed the constructor's check; a null
		// syncState passed with bit 0x80 clear fails here.
		Intrinsics.checkNotNullParameter(queuedDetection.localId, "localId");
		Intrinsics.checkNotNullParameter(ourSyncState, "syncState");
		return new QueuedDetection(queuedDetection.localId, queuedDetection.fingerprint, queuedDetection.raw, ourParseResult, jQueuedAtEpochMs, ourUploadAttempts, ourLastError, ourSyncState, ourLastRetryEpoch);
	}

	@Override // java.lang.Object
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof QueuedDetection)) {
			return false;
		}

		QueuedDetection other1 = (QueuedDetection) other;
		if (!Intrinsics.areEqual(localId, other1.localId)) {
			return false;
		} else if (!Intrinsics.areEqual(fingerprint, other1.fingerprint)) {
			return false;
		} else if (!Intrinsics.areEqual(raw, other1.raw)) {
			return false;
		} else if (!Intrinsics.areEqual(parse, other1.parse)) {
			return false;
		} else if (queuedAtEpochMs != other1.queuedAtEpochMs) {
			return false;
		} else if (uploadAttempts != other1.uploadAttempts) {
			return false;
		} else if (!Intrinsics.areEqual(lastError, other1.lastError)) {
			return false;
		} else if (syncState != other1.syncState) {
			return false;
		} else {
			return Intrinsics.areEqual(lastRetryAtEpochMs, other1.lastRetryAtEpochMs);
		}
	}

	/**
	 * Combines all nine fields in declaration order with the multiply-by-31 scheme; only lastError
	 * and lastRetryAtEpochMs are treated as possibly null.
	 */
	@Override // java.lang.Object
	public int hashCode() {
		int localIdHash = localId.hashCode();
		int fingerprintHash = fingerprint.hashCode();
		int rawHash = raw.hashCode();
		int parseHash = parse.hashCode();
		int queuedHash = Long.hashCode(queuedAtEpochMs);
		int attemptsHash = Integer.hashCode(uploadAttempts);
		int errorHash = lastError == null ? 0 : lastError.hashCode();
		int syncHash = syncState.hashCode();
		return ((syncHash + ((errorHash + ((attemptsHash + ((queuedHash + ((parseHash + ((rawHash + ((fingerprintHash + (localIdHash * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31) + (lastRetryAtEpochMs != null ? lastRetryAtEpochMs.hashCode() : 0);
	}

	@Override // java.lang.Object
	public String toString() {
		return "QueuedDetection(localId=" + localId + ", fingerprint=" + fingerprint + ", raw=" + raw + ", parse=" + parse + ", queuedAtEpochMs=" + queuedAtEpochMs + ", uploadAttempts=" + uploadAttempts + ", lastError=" + lastError + ", syncState=" + syncState + ", lastRetryAtEpochMs=" + lastRetryAtEpochMs + ")";
	}

	public String getLocalId() { return localId; }
	public String getFingerprint() { return fingerprint; }
	public RawNotification getRaw() { return raw; }
	public ParseResult getParse() { return parse; }
	public long getQueuedAtEpochMs() { return queuedAtEpochMs; }
	public int getUploadAttempts() { return uploadAttempts; }
	public String getLastError() { return lastError; }
}
