/*
 * Immutable pair of a required non-null tag and a label that may be null.
 */
package app.payment.parse;

public final class ProviderTag {
    public final String tag;

    public final String label;

    public ProviderTag(String tag, String label) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tag, "tag");
        this.tag = tag;
        this.label = label;
    }
}
