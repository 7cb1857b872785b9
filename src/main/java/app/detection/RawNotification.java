/*
 * Immutable snapshot of one posted notification as the parsers receive it: source package,
 * notification key, post time, the title, text, big-text and sub-text strings, the ongoing and
 * clearable flags and an event kind. Only the key and event kind are null-checked on construction;
 * equals compares all ten fields and hashCode folds them in the same order.
 */
package app.detection;

import kotlin.jvm.internal.Intrinsics;

public final class RawNotification {
	public final String packageName;

	/**
	 * Key identifying the notification; required, unlike the text fields.
	 */
	public final String notificationKey;

	/**
	 * Posting time in epoch milliseconds; part of equality, so the same key posted at two times
	 * gives two distinct values.
	 */
	public final long postedAtEpochMs;

	public final String title;

	public final String text;

	public final String bigText;

	public final String subText;

	public final boolean isOngoing;

	public final boolean isClearable;

	public final EventKind eventKind;

	public RawNotification(String packageName, String notificationKey, long postedAtEpochMs, String title, String text, String bigText, String subText, boolean isOngoing, boolean isClearable, EventKind eventKind) {
		Intrinsics.checkNotNullParameter(notificationKey, "notificationKey");
		Intrinsics.checkNotNullParameter(eventKind, "eventKind");
		this.packageName = packageName;
		this.notificationKey = notificationKey;
		this.postedAtEpochMs = postedAtEpochMs;
		this.title = title;
		this.text = text;
		this.bigText = bigText;
		this.subText = subText;
		this.isOngoing = isOngoing;
		this.isClearable = isClearable;
		this.eventKind = eventKind;
	}

	@Override // java.lang.Object
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof RawNotification)) {
			return false;
		}

		RawNotification other1 = (RawNotification) other;
		// Field-by-field comparison in declaration order; the chained ternaries return false at
		// the first mismatch, and the clearable flag and eventKind are compared together at the
		// end.
		return !Intrinsics.areEqual(packageName, other1.packageName) ? false : !(Intrinsics.areEqual(notificationKey, other1.notificationKey)) ? false : postedAtEpochMs != other1.postedAtEpochMs ? false : !Intrinsics.areEqual(title, other1.title) ? false : !Intrinsics.areEqual(text, other1.text) ? false : !Intrinsics.areEqual(bigText, other1.bigText) ? false : !Intrinsics.areEqual(subText, other1.subText) ? false : isOngoing != other1.isOngoing ? false : isClearable == other1.isClearable && eventKind == other1.eventKind;
	}

	/**
	 * Multiply-by-31 combination of all ten fields in declaration order, with title, text, bigText
	 * and subText hashing to 0 when null.
	 */
	@Override // java.lang.Object
	public int hashCode() {
		int packageHash = packageName.hashCode();
		int keyHash = notificationKey.hashCode();
		int postedHash = Long.hashCode(postedAtEpochMs);
		int titleHash = title == null ? 0 : title.hashCode();
		int textHash = text == null ? 0 : text.hashCode();
		int bigTextHash = bigText == null ? 0 : bigText.hashCode();
		return eventKind.hashCode() + ((Boolean.hashCode(isClearable) + ((Boolean.hashCode(isOngoing) + ((((bigTextHash + ((textHash + ((titleHash + ((postedHash + ((keyHash + (packageHash * 31)) * 31)) * 31)) * 31)) * 31)) * 31) + (subText != null ? subText.hashCode() : 0)) * 31)) * 31)) * 31);
	}

	@Override // java.lang.Object
	public String toString() {
		return "RawNotification(packageName=" + packageName + ", notificationKey=" + notificationKey + ", postedAtEpochMs=" + postedAtEpochMs + ", title=" + title + ", text=" + text + ", bigText=" + bigText + ", subText=" + subText + ", isOngoing=" + isOngoing + ", isClearable=" + isClearable + ", eventKind=" + eventKind + ")";
	}

	/**
	 * Getters exist for six fields; the others are reached through the public final fields.
	 */
	public String getPackageName() { return packageName; }
	public String getNotificationKey() { return notificationKey; }
	public long getPostedAtEpochMs() { return postedAtEpochMs; }
	public String getTitle() { return title; }
	public String getText() { return text; }
	public EventKind getEventKind() { return eventKind; }
}
