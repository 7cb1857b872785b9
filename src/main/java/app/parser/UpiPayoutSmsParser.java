/*
 * Payout-SMS variant of UpiSmsParser; all parsing is inherited, and the passed packages and
 * keyword lists set its behaviour.
 */
package app.parser;

import java.util.List;
import java.util.Set;

public final class UpiPayoutSmsParser extends UpiSmsParser {
	public UpiPayoutSmsParser(String parserId, Set supportedPackages, List creditKeywords, List debitKeywords, List refundKeywords) {
		super(parserId, supportedPackages, creditKeywords, debitKeywords, refundKeywords);
	}
}
