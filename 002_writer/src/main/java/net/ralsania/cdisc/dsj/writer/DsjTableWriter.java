package net.ralsania.cdisc.dsj.writer;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.zip.DeflaterOutputStream;

import lombok.Getter;

import net.ralsania.cdisc.dsj.ColumnDataType;
import net.ralsania.cdisc.dsj.ColumnTargetDataType;
import net.ralsania.cdisc.dsj.DsjTable;
import net.ralsania.cdisc.dsj.DsjTableColumn;

import org.jspecify.annotations.Nullable;

/**
 * Generates a Dataset-JSON file from the defined table structure and
 * the passed list of data rows. Implemented as streaming writer, i.e.
 * the data row is immediately written when passed and not cached.
 * Depending on the included metadata, this class internally creates a
 * JSON object following the Dataset-JSON standard. In case of
 * {@code NDJSON} format, it only consists of a header row and multiple
 * rows where each row is on its own line.
 *
 */
public class DsjTableWriter implements Closeable {

	// Final / mandatory members
	@Getter private final DsjTableWriterFormat format;
	private final OutputStream stream;
	private JsonGenerator generator;

	// Members which are progressively updated
	@Getter private DsjTableWriterStatus status = DsjTableWriterStatus.CREATED;
	@Getter private int colCount = 0;		//!< Number of columns per row, set when the metadata is written
	@Getter private long rowCount = 0;		//!< Number of rows declared by the metadata ("records"), set when the metadata is written
	@Getter private long rowsWritten = 0;

	@Getter private @Nullable DsjTable tableMeta; //!< Originally passed table metadata

	// Optional members for file targets
	private final @Nullable Path targetFile;
	/**
	 * Null for stream targets, which turns all temporary file handling into no-ops.
	 */
	private final @Nullable Path tempFile;

	// Internal members for types
	private ColumnDataType @Nullable [] columnDataTypes;
	private ColumnTargetDataType @Nullable [] columnTargetDataTypes;

	/**
	 * Streaming writer constructor for a destination stream.
	 *
	 * @param aFormat the requested file format ({@code JSON_PRETTY} is written as indented {@code JSON},
	 *                {@code DSJC} as deflate-compressed {@code NDJSON}).
	 * @param aStream The stream to use!
	 * @throws IOException in case of I/O errors
	 */
	public DsjTableWriter(DsjTableWriterFormat aFormat, OutputStream aStream) throws IOException {
		this(aFormat, aStream, null, null);
	}

	/**
	 * Writer constructor for a destination file path.
	 * The data is written to an auto-generated temporary file alongside the
	 * target, and atomically moved to {@code aTargetFile} only when the
	 * writer is successfully {@link #close() closed}. If the writer is
	 * closed without the metadata having been written, or if closing fails,
	 * the temporary file is discarded and {@code aTargetFile} is not created.
	 *
	 * @param aFormat the requested file format ({@code JSON_PRETTY} is written as indented {@code JSON},
	 *                {@code DSJC} as deflate-compressed {@code NDJSON}).
	 * @param aTargetFile The target file where the Dataset-JSON content is going to be written to.
	 * @throws IOException in case of I/O errors
	 */
	public DsjTableWriter(DsjTableWriterFormat aFormat, Path aTargetFile) throws IOException {
		this(aFormat, createTempSibling(aTargetFile), aTargetFile);
	}

	/**
	 * The temporary file is created first so the stream can be opened on it while the target path
	 * is kept for the final move.
	 */
	private DsjTableWriter(DsjTableWriterFormat aFormat, Path aTempFile, Path aTargetFile) throws IOException {
		this(aFormat, Files.newOutputStream(aTempFile), aTargetFile, aTempFile);
	}

	private DsjTableWriter(DsjTableWriterFormat aFormat, OutputStream aStream,
						   @Nullable Path aTargetFile, @Nullable Path aTempFile) throws IOException {
		// Init final members
		targetFile = aTargetFile;
		tempFile = aTempFile;
		boolean usePretty = false;
		switch (aFormat) {
			case DSJC:
				// DSJC and JSON_PRETTY are mapped to their base formats, so getFormat() and every
				// format check below only ever see JSON or NDJSON.
				format = DsjTableWriterFormat.NDJSON;
				// The deflate stream is finished only by stream.close() in close(), so compressed
				// output is incomplete until then.
				stream = new DeflaterOutputStream(aStream);
				break;
			case JSON_PRETTY:
				format = DsjTableWriterFormat.JSON;
				stream = aStream;
				usePretty = true;
				break;
			default:
				format = aFormat;
				stream = aStream;
				break;
		}

		// Init generator
		var factory = new JsonFactoryBuilder()
				.rootValueSeparator("") // No separator between root values; NDJSON line breaks are written explicitly
				.build();
		generator = factory.createGenerator(stream, JsonEncoding.UTF8);
		// Without this, closing the generator would silently close any open arrays and objects. An
		// aborted file would then look complete, so only close() ends "rows" and the root object,
		// and only after the row count matches.
		generator.disable(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT);
		if (usePretty) {
			// Line breaks and default indentation
			generator.useDefaultPrettyPrinter();
		}
	}

	private static Path createTempSibling(Path aTargetFile) throws IOException {
		// Made absolute so a bare relative name such as "dm.json" still has a parent directory.
		Path absolute = aTargetFile.toAbsolutePath();
		Path dir = absolute.getParent();
		// Only a root path has no parent.
		if (dir == null) {
			throw new IOException("Target file has no parent directory: " + aTargetFile);
		}
		// The file is created in the target's own directory so the later ATOMIC_MOVE stays in one
		// directory. For "dm.json" it is named like "dm.json.<random>.tmp".
		return Files.createTempFile(dir, absolute.getFileName().toString() + ".", ".tmp");
	}

	/**
	 * Writes the metadata and initializes the instance internally for further use.
	 * In case of {@code NDJSON} format, it only writes the first line, i.e. the header.
	 * <p><b>Note:</b> Depending on the given table instance and the internal consistency
	 * checks, multiple exceptions can be thrown immediately!
	 *
	 * @param aTable The Dataset-JSON metadata which have to be written. Also defines the dimension/number of columns for subsequent row data.
	 * @return this instance for chaining
	 * @throws IOException in case of I/O errors
	 * @throws IllegalStateException if the metadata is already written
	 * @throws IllegalArgumentException if the row count is unknown / unspecified. Not supported by this streaming writer!
	 */
	public DsjTableWriter writeMetadata(DsjTable aTable) throws IOException {
		// Consistency checks
		if (status != DsjTableWriterStatus.CREATED) throw new IllegalStateException("Metadata already written!");
		// Negative record counts are rejected, so after this point rowCount is always zero or
		// more.
		if (aTable.getRecords() < 0) {
			throw new IllegalArgumentException("The record count is mandatory but records is %d"
					.formatted(aTable.getRecords()) + ". \"records\" is a Required member "
					+ "that precedes the rows in both serialisations, so the caller must "
					+ "declare the row count upfront.");
		}

		// Init local variables
		colCount = aTable.getColumnCount();
		rowCount = aTable.getRecords();
		tableMeta = aTable;
		// Init internal lists of column types
		columnDataTypes = aTable
				.getColumnsStream()
				.map(DsjTableColumn::getDataType)
				.map(ColumnDataType::getFor)
				.toArray(ColumnDataType[]::new);
		columnTargetDataTypes = aTable
				.getColumnsStream()
				.map(DsjTableColumn::getTargetDataType)
				.map(ColumnTargetDataType::getFor)
				.toArray(ColumnTargetDataType[]::new);

		// Write metadata to generator / file
		writeMetaDataImpl(aTable);

		// Update status
		status = DsjTableWriterStatus.METADATA_WRITTEN;
		return this;
	}

	/**
	 * Writes a row of object valued into the generator / file.
	 * Values may be {@code null}. Non null values must be of a type compatible to the columns data type.
	 * Nevertheless, there are some variable type possibilities, for example for {@code "STRING"} columns,
	 * values with any primitive or type can be passed and will be serialized as is.
	 * <p><b>Note:</b> Depending on the given row and the internal consistency
	 * checks, multiple exceptions can be thrown immediately!
	 *
	 * @param aValues The array of values, type must comply to the given column data type of this row
	 * @return this instance for chaining
	 * @throws IOException in case of I/O errors
	 * @throws IllegalStateException if no metadata was written, the writer is closed or all declared rows are already written
	 * @throws IllegalArgumentException if the values are null or the number of values doesn't match the column count
	 */
	public <T extends @Nullable Object> DsjTableWriter writeRow(T... aValues) throws IOException {
		// Consistency checks
		if (aValues == null) throw new IllegalArgumentException("Values must not be null!");
		if (status == DsjTableWriterStatus.CREATED) throw new IllegalStateException("Metadata must be written first!");
		if (status == DsjTableWriterStatus.CLOSED) throw new IllegalStateException("Already closed!");
		// With zero declared records, the first call already throws here.
		if (rowCount >= 0 && rowsWritten >= rowCount) throw new IllegalStateException("Already all rows written!");
		if (status == DsjTableWriterStatus.LAST_ROW_WRITTEN) throw new IllegalStateException("Already all rows written!");
		if (aValues.length != colCount) {
			throw new IllegalArgumentException("Invalid number of columns. Found %d but expected %d."
					.formatted(aValues.length, colCount));
		}

		// The count is increased only after the row was written without an exception.
		writeRowImpl(aValues); // Can throw I/O exception
		rowsWritten++; // Update count

		// Update status
		if (rowCount >= 0 && rowsWritten >= rowCount) status = DsjTableWriterStatus.LAST_ROW_WRITTEN;
		else if (rowsWritten == 1) status = DsjTableWriterStatus.FIRST_ROW_WRITTEN;
		return this;
	}

	/**
	 * Writes a row of object valued into the generator / file.
	 * Values may be {@code null}. Non null values must be of a type compatible to the columns data type.
	 * Nevertheless, there are some variable type possibilities, for example for {@code "STRING"} columns,
	 * values with any primitive or type can be passed and will be serialized as is.
	 * <p><b>Note:</b> Depending on the given row and the internal consistency
	 * checks, multiple exceptions can be thrown immediately!
	 *
	 * @param aValues The list of values, type must comply to the given column data type of this row
	 * @return this instance for chaining
	 * @throws IOException in case of I/O errors
	 * @throws IllegalStateException if no metadata was written, the writer is closed or all declared rows are already written
	 * @throws IllegalArgumentException if the number of values doesn't match the column count
	 */
	public <T extends @Nullable Object> DsjTableWriter writeRow(List<T> aValues) throws IOException {
		// The Object[] is passed as the varargs array itself, so a list of n values gives n
		// columns. A null list throws NullPointerException here rather than
		// IllegalArgumentException.
		return writeRow(aValues.toArray());
	}

	/**
	 * Writes a named field containing a string value into the generator. The field is skipped, if the value is null.
	 *
	 * @param aFieldName The name of the field (= name of the JSON element) to write into the generator.
	 * @param aValue The string value to write
	 * @throws IOException See JSON stream error exception (other than parsing error).
	 */
	private void writeOptStringField(String aFieldName, @Nullable String aValue) throws IOException {
		if (aValue != null) {
			generator.writeStringField(aFieldName, aValue);
		}
	}

	/**
	 * Writes a named field containing a string value into the generator. Throws an {@link IOException} in case of missing / null mandatory member.
	 *
	 * @param aFieldName The name of the field (= name of the JSON element) to write into the generator.
	 * @param aValue The string value to write
	 * @throws IOException See JSON stream error exception (other than parsing error) or on missing / null mandatory member.
	 */
	private void writeMandStringField(String aFieldName, String aValue) throws IOException {
		// The value is checked at runtime even though the parameter is not nullable. The exception
		// is thrown mid-object, leaving the header partly written.
		if (aValue == null) throw new IOException("Mandatory field " + aFieldName + " must have a non null value!");
		generator.writeStringField(aFieldName, aValue);
	}

	/**
	 * Writer method to serialize the metadata of a Dataset-JSON into the target stream.
	 * This method can be overridden to implement a customized definition of metadata.
	 *
	 * @param aTable The table instance containing the metadata of the Dataset-JSON container
	 * @throws IOException In case of errors during JSON stream generation
	 */
	protected void writeMetaDataImpl(DsjTable aTable) throws IOException {
		generator.writeStartObject();

		// Write ordinary string attributes
		writeMandStringField("datasetJSONCreationDateTime", aTable.getDatasetJSONCreationDateTime());
		writeMandStringField("datasetJSONVersion", aTable.getDatasetJSONVersion());
		writeOptStringField("fileOID", aTable.getFileOID());
		writeOptStringField("dbLastModifiedDateTime", aTable.getDbLastModifiedDateTime());
		writeOptStringField("originator", aTable.getOriginator());

		// Write source system / producing system object
		var sourceSystem = aTable.getSourceSystem();
		if (sourceSystem != null) {
			generator.writeFieldName("sourceSystem");
			generator.writeStartObject();
			writeMandStringField("name", sourceSystem.getName());
			writeMandStringField("version", sourceSystem.getVersion());
			generator.writeEndObject();
		}

		writeOptStringField("studyOID", aTable.getStudyOID());
		writeOptStringField("metaDataVersionOID", aTable.getMetaDataVersionOID());
		writeOptStringField("metaDataRef", aTable.getMetaDataRef());
		writeMandStringField("itemGroupOID", aTable.getItemGroupOID());
		// Written between itemGroupOID and name, so "records" always precedes "rows" in the
		// output.
		generator.writeNumberField("records", aTable.getRecords());
		writeMandStringField("name", aTable.getName());
		writeMandStringField("label", aTable.getLabel());

		// Write table columns if any
		generator.writeFieldName("columns");
		generator.writeStartArray();
		for (int i = 0; i < aTable.getColumnCount(); ++i) {
			DsjTableColumn col = aTable.getColumn(i);
			generator.writeStartObject();
			writeMandStringField("itemOID", col.getItemOID());
			writeMandStringField("name", col.getName());
			writeMandStringField("label", col.getLabel());
			writeMandStringField("dataType", col.getDataType());
			writeOptStringField("targetDataType", col.getTargetDataType());
			// A length or keySequence of zero or less is omitted.
			if (col.getLength() > 0) generator.writeNumberField("length", col.getLength());
			writeOptStringField("displayFormat", col.getDisplayFormat());
			if (col.getKeySequence() > 0) generator.writeNumberField("keySequence", col.getKeySequence());
			generator.writeEndObject();
		}
		generator.writeEndArray();

		// Decided based on the output format
		if (format == DsjTableWriterFormat.JSON) {
			// Start rows array
			generator.writeFieldName("rows");
			// The rows array and root object stay open here and are closed only in close().
			generator.writeStartArray();
		} else {
			// NDJSON (optionally compressed)

			// Close the metadata object
			generator.writeEndObject();
			// Terminate the header line
			generator.flush();
			// The generator buffers its output, so it must be flushed before the newline goes
			// straight to the stream. Otherwise the newline would land ahead of the header JSON.
			stream.write('\n');
		}
	}

	/**
	 * Writes a single value as JSON string using its {@code toString()} representation.
	 * @param aValue The non null value to write.
	 * @throws IOException see {@link IOException} for write errors.
	 */
	private void writeStringValue(Object aValue) throws IOException {
		generator.writeString(aValue.toString());
	}

	/**
	 * Writer method to serialize one row of data into the target stream.
	 * This method can be overridden to implement a customized definition a single row.
	 *
	 * @param aValues The array of values, type must comply to the given column data type of this row
	 * @throws IOException In case of errors during JSON stream generation
	 */
	protected void writeRowImpl(@Nullable Object[] aValues) throws IOException {
		// Repeated here because subclasses may call this method without going through writeRow.
		if (aValues.length != colCount) {
			throw new IllegalArgumentException("Invalid number of columns. Found %d but expected %d."
					.formatted(aValues.length, colCount));
		}

		// Each row is a JSON array
		generator.writeStartArray();

		// Loop through all values and write them into generator array element as typed values /primitives
		var colTypes = Objects.requireNonNull(columnDataTypes, "metadata not written");
		var colTargetTypes = Objects.requireNonNull(columnTargetDataTypes, "metadata not written");
		for (int i = 0; i < aValues.length; ++i) {
			ColumnDataType dt = colTypes[i];
			ColumnTargetDataType tdt = colTargetTypes[i];
			var val = aValues[i];
			if (val == null) {
				generator.writeNull();
				continue;
			}
			switch (dt) {
				// The value's toString() is written. For example, a BigDecimal created from "1E+3"
				// is written as "1E+3".
				case STRING, DECIMAL, URI:
					writeStringValue(val);
					break;
				case INTEGER, FLOAT, DOUBLE:
					if (val instanceof Number num) {
						switch (num) {
							case Long ln -> {
								// Special case long: implicit casting to double truncates!
								generator.writeNumber(ln.longValue());
							}
							case BigDecimal bd -> {
								// Special case BigDecimal: in case of INTEGER columns a check must be performed!
								if (dt == ColumnDataType.INTEGER && bd.stripTrailingZeros().scale() > 0) {
									throw new IOException("Can not write " + bd + " as " + dt);
								}
								generator.writeNumber(bd);
							}
							default -> {
								// For numeric data column types double or long numbers can be used, but it has to be checked for double in case of INTEGER data type
								long ln = num.longValue();
								double dn = num.doubleValue();
								// Only Double and Float values are mapped to null here, and that
								// applies to INTEGER columns too.
								if (!Double.isFinite(dn) &&
										(val instanceof Double || val instanceof Float)) {
									// For floating point NaN / infinity, write a JSON null
									// to keep the file well-formed JSON.
									generator.writeNull();
									break;
								}
								if (dt == ColumnDataType.INTEGER) {
									// (double) Long.MAX_VALUE is 2^63, which lies outside the long
									// range, hence >=. The check ln != dn rejects fractions: for
									// 2.5, ln is 2 and differs from 2.5.
									if (dn < Long.MIN_VALUE || dn >= Long.MAX_VALUE || ln != dn) {
										throw new IOException("Can not write " + val + " as " + dt);
									}
									generator.writeNumber(ln);
								} else {
									// Write as long if the value is integral and within the long range,
									// otherwise as double
									if (dn < Long.MIN_VALUE || dn >= Long.MAX_VALUE || ln != dn) {
										generator.writeNumber(dn);
									} else {
										generator.writeNumber(ln);
									}
								}
							}
						}
					} else {
						// Try to convert string to number, because this makes most sense!
						String str = val.toString();
						try {
							if (dt == ColumnDataType.INTEGER) {
								// Strict parsing: "3.0" or " 3" in an INTEGER column throws.
								long ln = Long.parseLong(str);
								generator.writeNumber(ln);
							} else {
								double dn = Double.parseDouble(str);
								if (Double.isFinite(dn)) {
									generator.writeNumber(dn);
								} else {
									// "NaN", "Infinity", etc. can't be written as JSON numbers.
									// Emit null to stay well-formed.
									generator.writeNull();
								}
							}
						} catch (Exception e) {
							// Catches the NumberFormatException from parsing. The original
							// exception is not chained.
							throw new IOException("Can not write " + str + " as " + dt);
						}
					}
					break;
				case TIME, DATE, DATETIME:
					if (val instanceof String) {
						// Usually temporal data is stored as strings complying to ISO 8601 formats
						writeStringValue(val);
					} else {
						// A non-string temporal value is written via toString(), except for an
						// INTEGER target type, which is rejected.
						if (tdt == ColumnTargetDataType.INTEGER) {
							throw new IOException("Mapping from INTEGER " + dt
									+ " to String not supported by writer; convert to ISO 8601 String first.");
						}
						writeStringValue(val);
					}
					break;
				case BOOLEAN:
					// Booleans can be represented by numeric data: 0 = false, != 0 = true
					if (val instanceof Number num) {
						// Any non zero value means true
						generator.writeBoolean(!(num.longValue() == 0 && num.doubleValue() == 0));
					} else {
						// Check for the representing strings
						String str = val.toString();
						// Only "true" and "false" are accepted, in any case. A string "1" or "0"
						// throws.
						if (str.equalsIgnoreCase("true")) generator.writeBoolean(true);
						else if (str.equalsIgnoreCase("false")) generator.writeBoolean(false);
						else throw new IOException("Can not write " + str + " as boolean!");
					}
					break;
				default:
					throw new IOException("Can not write column of type: " + dt);
			}
		}

		generator.writeEndArray();

		if (format == DsjTableWriterFormat.NDJSON) {
			// Write new line in NDJSON format (independent of compression format!)
			generator.flush();
			// Flush first, for the same reason as the header: a newline written directly must
			// follow the row's buffered JSON.
			stream.write('\n');
		}
	}

	/**
	 * Finalizes the output content, and closes the generator and the destination output stream.
	 * <p><b>Atomicity for file-target writers:</b> when this writer was
	 * created with {@link #DsjTableWriter(DsjTableWriterFormat, Path)},
	 * the generated content is in a sibling temporary file. Only if
	 * finalizing and closing succeed is that file atomically moved to
	 * the configured target. Calling {@code close()} without having
	 * written the metadata leaves the target file untouched. If
	 * finalizing, closing or the move fails, the temporary file is
	 * deleted and the exception is rethrown. Closing a closed writer has no effect.
	 *
	 * @throws IOException in case of I/O errors, on incomplete metadata or data and error in final step of generating the file.
	 */
	@Override
	public void close() throws IOException {
		if (status == DsjTableWriterStatus.CLOSED) return; // A second close() does nothing
		// Read before the finally block below sets status to CLOSED. Without metadata, rowCount
		// and rowsWritten are both 0, so the row check passes and only the temporary file is
		// dropped.
		boolean abandoned = (status == DsjTableWriterStatus.CREATED); // Covers incomplete written metadata
		try {
			try {
				// Runs before the arrays are ended, so a short file is never terminated. Any
				// failure here or below deletes the temporary file and rethrows.
				if (rowCount >= 0 && rowCount != rowsWritten) {
					throw new IOException("Less rows written than defined!"); // Covers missing rows
				}
				if (format == DsjTableWriterFormat.JSON && status != DsjTableWriterStatus.CREATED) {
					// Close "rows" array and the root object if metadata already written!
					generator.writeEndArray();
					generator.writeEndObject();
				}
				generator.flush();
			} finally {
				// Set even when finalizing fails, so later writeRow calls throw instead of writing
				// to a closed generator.
				status = DsjTableWriterStatus.CLOSED;
				try {
					generator.close();
				} finally {
					// Nested finally, so the stream is closed even if generator.close() throws.
					stream.close();
				}
			}
		} catch (IOException | RuntimeException ex) {
			discardTempFile(ex);
			throw ex;
		}

		// Commit or discard the temporary file only after the content was
		// fully written and the directly opened resources were closed.
		if (abandoned) discardAbandonedTempFile();
		else commitTempFile();
	}

	/**
	 * Drops the temporary file that backs an abandoned writer.
	 *
	 * @throws IOException on I/O errors during deletion
	 */
	private void discardAbandonedTempFile() throws IOException {
		if (tempFile != null) Files.deleteIfExists(tempFile);
	}

	/**
	 * Atomically replaces the configured target with the temporary file.
	 *
	 * @throws IOException on I/O errors during the atomic move
	 */
	private void commitTempFile() throws IOException {
		if (tempFile != null && targetFile != null) {
			try {
				// REPLACE_EXISTING overwrites an earlier target. If the move fails, the temporary
				// file is deleted and the target keeps its old content.
				Files.move(tempFile, targetFile,
						StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException | RuntimeException ex) {
				discardTempFile(ex);
				throw ex;
			}
		}
	}

	/**
	 * Removes the temporary file after a failed write or commit.
	 * An {@link IOException} during deletion is attached to the
	 * primary failure as suppressed exception.
	 *
	 * @param aPrimary primary write or commit failure
	 */
	private void discardTempFile(Exception aPrimary) {
		if (tempFile != null) {
			try {
				Files.deleteIfExists(tempFile);
			} catch (IOException e) {
				aPrimary.addSuppressed(e);
			}
		}
	}
}
