/*
 * Credit-SMS variant of UpiSmsParser with no behaviour of its own; constructor packages and
 * keyword lists decide everything.
 */
package app.parser;

import java.util.List;
import java.util.Set;

public final class UpiCreditSmsParser extends UpiSmsParser {
	public UpiCreditSmsParser(String parserId, Set supportedPackages, List creditKeywords, List debitKeywords, List refundKeywords) {
		super(parserId, supportedPackages, creditKeywords, debitKeywords, refundKeywords);
	}
}
