/*
 * Predicate over a Pair whose second element is epoch milliseconds; it returns true when that time
 * is more than 45,000 ms before nowMs. With nowMs at 100000, an entry at 50000 is stale and one at
 * 55000 is not.
 */
package app.announce;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class StaleEntryFilter implements Function1 {
    public final long nowMs;
    public StaleEntryFilter(long nowMs) {
        this.nowMs = nowMs;
    }

    @Override
    public final Object invoke(Object obj) {
        Pair entry = (Pair) obj;
        long ms = ((Number) entry.getSecond()).longValue();
        // entries older than 45 seconds are stale
        return nowMs - ms > 45_000L;
    }
}
