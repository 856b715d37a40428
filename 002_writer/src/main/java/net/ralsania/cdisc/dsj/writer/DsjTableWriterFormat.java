package net.ralsania.cdisc.dsj.writer;

/**
 * Defines how the Dataset-JSON file is written into the stream.
 *
 */
public enum DsjTableWriterFormat {
	/** JSON file/stream without formatting. */
	JSON,
	/** JSON file/stream with formatting (line breaks and indentation). */
	JSON_PRETTY,
	/** JSON file/stream with JSON object in each row (line). */
	NDJSON,
	/** JSON file/stream with JSON object in each row (line) and compression. */
	DSJC
}
