/*
 * Unit tests for payment-notification parsing. PaymentSourceHandler.verifyProvider checks a
 * RawNotification's package against the provider parsers and the merchant's enabled set, and
 * BankSmsParser reads bank SMS. ParserSupport supplies the amount, reference, payer and
 * masked-result helpers. raw() builds a posted notification whose key is the package plus ":1".
 * parse() enables every package the registry knows, so in those cases only the text decides the
 * result.
 */
package app.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import app.detection.Direction;
import app.detection.Disposition;
import app.detection.EventKind;
import app.detection.ParseResult;
import app.detection.RawNotification;
import app.payment.parse.PaymentSourceHandler;

public class ParsersTest {
    private final PaymentSourceHandler registry = new PaymentSourceHandler();

    static RawNotification raw(String pkg, String title, String text) {
        return new RawNotification(pkg, pkg + ":1", 0L, title, text, null, null, false, true, EventKind.POSTED);
    }

    private ParseResult parse(String pkg, String text) {
        // A new set is built from the registry's package names, so every known provider counts as
        // enabled.
        return registry.verifyProvider(raw(pkg, null, text), new LinkedHashSet<>(registry.getPackageNames()));
    }

    @Test
    public void upiAppCreditBecomesCandidateWithAmountUtrAndPayer() {
        // Rupee text becomes paise: ₹1,250.50 gives 125050. The display keeps the original
        // grouping, and the reference is the 12-digit UPI Ref.
        ParseResult r = parse("com.phonepe.app", "Received \u20b91,250.50 from Rahul Kumar. UPI Ref No. 412345678901");
        assertEquals(Disposition.CANDIDATE_CREDIT, r.disposition);
        assertEquals(Direction.CREDIT, r.direction);
        assertEquals(Long.valueOf(125050), r.amountPaise);
        assertEquals("\u20b91,250.50", r.amountDisplay);
        assertEquals("412345678901", r.utrOrRrn);
        assertEquals("Rahul Kumar", r.payerHint);
        // A zero delta means the confidence must be exactly 0.92 for this parser.
        assertEquals(0.92, r.confidence, 0.0);
        assertEquals("phonepe", r.parserId);
        // The summary is built as direction, display amount, "from" payer, then "UTR" and the
        // reference.
        assertEquals("CREDIT \u20b91,250.50 from Rahul Kumar UTR 412345678901", r.normalizedSummary);
    }

    @Test
    public void bankSmsCreditCarriesUtrPayerAndAccount() {
        // The bank SMS comes in through a messaging package, and its sender goes in the title.
        List<ParseResult> credits = new BankSmsParser().parseCredits(raw("com.google.android.apps.messaging", "AX-BANK",
                "Rs. 500.00 credited to A/c XX1234 by UPI/P2M/412345678901/RAHUL KUMAR"));
        assertEquals(1, credits.size());
        ParseResult r = credits.get(0);
        assertEquals(Long.valueOf(50000), r.amountPaise);
        assertEquals("412345678901", r.utrOrRrn);
        assertEquals("RAHUL KUMAR", r.payerHint);
        // The account number is masked to its last four digits behind four bullets.
        assertTrue(r.normalizedSummary, r.normalizedSummary.contains("A/c \u2022\u2022\u2022\u20221234"));
        // A debit SMS is rejected as unrelated here, not as REJECTED_DEBIT as the provider parsers
        // do.
        assertEquals(Disposition.REJECTED_UNRELATED, new BankSmsParser().parse(raw("com.android.mms", null, "Rs 90 debited")).disposition);
    }

    @Test
    public void registryAnswersUnsupportedNotEnabledAndTheOwnParser() {
        RawNotification whatsapp = raw("com.whatsapp", null, "Received \u20b95");
        // A package with no parser is rejected as unsupported even when the merchant enabled it.
        assertEquals(Disposition.REJECTED_UNSUPPORTED_PROVIDER, registry.verifyProvider(whatsapp, new LinkedHashSet<>(Set.of("com.whatsapp"))).disposition);
        RawNotification paytm = raw("net.one97.paytm", null, "Received \u20b95 from Asha");
        ParseResult notEnabled = registry.verifyProvider(paytm, new LinkedHashSet<>(Set.of("com.phonepe.app")));
        // A known provider outside the enabled set is rejected as unrelated, with this reason
        // text.
        assertEquals(Disposition.REJECTED_UNRELATED, notEnabled.disposition);
        assertEquals("Provider package not enabled by merchant", notEnabled.reason);
        assertEquals("paytm", registry.verifyProvider(paytm, new LinkedHashSet<>(Set.of("net.one97.paytm"))).parserId);
    }

    @Test
    public void wordingRulesDecideBeforeTheAmount() {
        // Refund wording wins over "credited", but the amount is still parsed: ₹100 gives 10000
        // paise.
        ParseResult refund = parse("com.google.android.apps.nbu.paisa.user", "Refund of \u20b9100 credited to your account");
        assertEquals(Disposition.REJECTED_REFUND, refund.disposition);
        assertEquals(Long.valueOf(10000), refund.amountPaise);
        assertEquals(Disposition.REJECTED_DEBIT, parse("net.one97.paytm", "You paid \u20b9200 to Shop").disposition);
        // "paid by" together with "received" makes a credit even though the text also says
        // "debited".
        assertEquals(Disposition.CANDIDATE_CREDIT, parse("net.one97.paytm", "Payment received: \u20b9200 paid by Asha, debited from her bank").disposition);
        // "debited from your a/c" makes a debit even though "credited to" follows later.
        assertEquals(Disposition.REJECTED_DEBIT, parse("net.one97.paytm", "Rs 500 debited from your a/c and credited to Ramesh Kumar").disposition);
        assertEquals(Disposition.REJECTED_DEBIT, parse("com.phonepe.app", "\u20b9300 debited from your account, paid to your contact Ramesh").disposition);
        assertEquals(Disposition.CANDIDATE_CREDIT, parse("com.phonepe.app", "\u20b9250 sent to you by Meera").disposition);
        assertEquals(Disposition.REJECTED_UNRELATED, parse("com.phonepe.app", "Your KYC is pending").disposition);
        // Text that is only whitespace counts as malformed, not unrelated.
        assertEquals(Disposition.REJECTED_MALFORMED, parse("com.phonepe.app", "  ").disposition);
    }

    @Test
    public void maskDefaultsDropOnlyTheMaskedFields() {
        // A credit with no amount is rejected but keeps its reference and payer.
        ParseResult missing = parse("com.phonepe.app", "Payment received from Asha Rao via UPI. UTR 412345678901");
        assertEquals(Disposition.REJECTED_MISSING_AMOUNT, missing.disposition);
        assertNull(missing.amountPaise);
        assertNull(missing.amountDisplay);
        assertEquals("412345678901", missing.utrOrRrn);
        assertEquals("Asha Rao", missing.payerHint);
        // With the mask value used here, the defaults keep the amount and reference but clear the
        // payer hint and summary.
        ParseResult refund = ParserSupport.createResultWithDefaults("x", Disposition.REJECTED_REFUND, Direction.REFUND, 0.8, "r", 5L, "d", "u", "p", 1536);
        assertEquals(Long.valueOf(5), refund.amountPaise);
        assertEquals("u", refund.utrOrRrn);
        assertNull(refund.payerHint);
        assertNull(refund.normalizedSummary);
        // A result whose fields are mostly null must still hash, so it can be put into a set.
        assertEquals(1, new LinkedHashSet<>(List.of(new ParseResult(Disposition.REJECTED_UNRELATED, Direction.UNKNOWN, null, null, null, null, 0.5, null, null, "r", null))).size());
    }

    @Test
    public void amountReferenceAndPayerForms() {
        // parseAmount returns paise first and the display second: INR 1,234.56 gives 123456.
        assertEquals(Long.valueOf(123456), ParserSupport.parseAmount("INR 1,234.56 received").getFirst());
        // "Rs.75" is displayed with the rupee sign and two decimals.
        assertEquals("\u20b975.00", ParserSupport.parseAmount("Rs.75 in").getSecond());
        // A zero amount gives no result.
        assertNull(ParserSupport.parseAmount("Rs 0.00 received"));
        assertEquals("123456789012", ParserSupport.findUtr("RRN: 123456789012"));
        // A six-digit reference is not taken as a UTR.
        assertNull(ParserSupport.findUtr("Ref 123456"));
        assertEquals("Meera Shah", ParserSupport.findPayerHint("Meera Shah has sent you \u20b950"));
        // The payer is read after "credited by" and stops before " on 12 Jan".
        assertEquals("Vikram", ParserSupport.findPayerHint("credited by Vikram on 12 Jan"));
    }
}
