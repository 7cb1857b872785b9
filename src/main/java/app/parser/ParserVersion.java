package app.parser;

import java.util.Set;

import app.detection.ParseResult;
import app.detection.RawNotification;

/** A notification parser: its id and version, the packages it reads, and the parse itself. */
public interface ParserVersion {
	String getParserId();

	String getParserVersion();

	ParseResult parse(RawNotification rawNotification);

	Set getSupportedPackages();
}
