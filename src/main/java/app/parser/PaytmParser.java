/*
 * Hands its parser id, packages and credit, debit and refund keywords unchanged to UpiSmsParser,
 * adding no rules.
 */
package app.parser;

import java.util.List;
import java.util.Set;

public final class PaytmParser extends UpiSmsParser {
	public PaytmParser(String parserId, Set supportedPackages, List creditKeywords, List debitKeywords, List refundKeywords) {
		super(parserId, supportedPackages, creditKeywords, debitKeywords, refundKeywords);
	}
}
