package net.ralsania.cdisc.dsj.writer;

/**
 * Defines the internal status indicating the progress of writing out the Dataset-JSON file:
 * {@code CREATED} -> {@code METADATA_WRITTEN}
 * {@code -> FIRST_ROW_WRITTEN} ... {@code -> LAST_ROW_WRITTEN} -> {@code CLOSED}.
 * A streaming writing mode is used, i.e. row data is written to
 * the output stream immediately after passing it to the instance and not internally stored in buffers.
 *
 */
public enum DsjTableWriterStatus {
	/** Initial state after object creation (waits for metadata). */
	CREATED,
	/** State indicating the metadata was written (waits for first row). */
	METADATA_WRITTEN,
	/** State indicating the first row was written (either more rows can be written or {@code close()} is the next step). */
	FIRST_ROW_WRITTEN,
	/** State indicating all announced rows were written. */
	LAST_ROW_WRITTEN,
	/** State indicating a finally closed stream; no further action required.*/
	CLOSED
}
