/*
 * Predicate over a Pair of key and millisecond timestamp. It returns true only when the first
 * element equals key, nulls counting as equal, and the second, read as a long, equals timestampMs.
 */
package app.announce;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EntryMatcher implements Function1 {
    public final String key;
    public final long timestampMs;
    public EntryMatcher(String key, long timestampMs) {
        this.key = key;
        this.timestampMs = timestampMs;
    }

    @Override
    public final Object invoke(Object obj) {
        Pair entry = (Pair) obj;
        return Intrinsics.areEqual(entry.getFirst(), key) && ((Number) entry.getSecond()).longValue() == timestampMs;
    }
}
