/*
 * Writes a Dataset-JSON table through a writer for each output format and reads the result back
 * with Jackson. It checks metadata, typed row values, the order in which calls must be made, and
 * that a file target appears only after a successful close. The metadata must come first, then
 * exactly as many rows as its records value declares, then close. writeOne writes a single value
 * through a one-column table to show how each column type converts input.
 */
package net.ralsania.cdisc.dsj.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.InflaterInputStream;

import net.ralsania.cdisc.dsj.DsjTable;
import net.ralsania.cdisc.dsj.DsjTableColumn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class DsjTableWriterTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The item OID is built from the name. Length, key sequence and the optional members stay
	 * unset.
	 */
	private static DsjTableColumn column(String aName, String aDataType) {
		return DsjTableColumn.builder().itemOID("IT.AE." + aName).name(aName).label(aName + " label")
				.dataType(aDataType).build();
	}

	/** A table of the given column types, declaring the given number of rows. */
	private static DsjTable table(long aRecords, String... aDataTypes) {
		// Sets only the members the tests need, so fileOID and the other optional members stay
		// null.
		var table = new DsjTable();
		table.setDatasetJSONCreationDateTime("2026-01-01T10:00:00");
		table.setDatasetJSONVersion("1.1.0");
		table.setSourceSystem(new DsjTable.SourceSystem("EDC", "2.0"));
		table.setItemGroupOID("IG.AE");
		table.setName("AE");
		table.setLabel("Adverse Events");
		table.setRecords(aRecords);
		for (int i = 0; i < aDataTypes.length; i++) {
			table.getColumns().add(column("C" + i, aDataTypes[i]));
		}
		return table;
	}

	private static DsjTable aeTable() {
		// Starts with no columns and then adds five, declaring 2 records for the two rows written.
		var table = table(2);
		table.getColumns().add(column("USUBJID", "string"));
		// Only AESEQ sets length and keySequence, so the other columns keep 0, which should not be
		// written.
		table.getColumns().add(DsjTableColumn.builder().itemOID("IT.AE.AESEQ").name("AESEQ").label("Sequence")
				.dataType("integer").length(8).keySequence(2).build());
		table.getColumns().add(column("AEDUR", "double"));
		table.getColumns().add(column("AESER", "boolean"));
		table.getColumns().add(column("AESTDTC", "date"));
		return table;
	}

	@ParameterizedTest
	@EnumSource(DsjTableWriterFormat.class)
	void writesMetadataAndTypedRowsInEachFormat(DsjTableWriterFormat aFormat) throws IOException {
		var out = new ByteArrayOutputStream();
		try (var writer = new DsjTableWriter(aFormat, out)) {
			writer.writeMetadata(aeTable());
			// Rows go in both as varargs and as a List. Values are converted to the column type:
			// "true" to true, "2" to 2, and the int 3 to the double 3.
			writer.writeRow("S1", 1L, 2.5, "true", "2026-01-02");
			writer.writeRow(List.of("S2", "2", 3, false, "2026-01-03"));
		}

		InputStream in = new ByteArrayInputStream(out.toByteArray());
		// DSJC output is read through an InflaterInputStream, which expects zlib-wrapped deflate
		// data.
		if (aFormat == DsjTableWriterFormat.DSJC) in = new InflaterInputStream(in);
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		JsonNode meta;
		List<JsonNode> rows;
		// Both JSON formats hold the rows inside one object, and only the pretty one contains
		// newlines.
		if (aFormat == DsjTableWriterFormat.JSON || aFormat == DsjTableWriterFormat.JSON_PRETTY) {
			meta = MAPPER.readTree(text);
			assertEquals(2, meta.get("rows").size());
			rows = List.of(meta.get("rows").get(0), meta.get("rows").get(1));
			assertEquals(aFormat == DsjTableWriterFormat.JSON_PRETTY, text.contains("\n"));
		} else {
			String[] lines = text.split("\n");
			assertEquals(3, lines.length);
			meta = MAPPER.readTree(lines[0]);
			assertFalse(meta.has("rows"));
			rows = List.of(MAPPER.readTree(lines[1]), MAPPER.readTree(lines[2]));
		}

		assertEquals("1.1.0", meta.get("datasetJSONVersion").asText());
		assertEquals("EDC", meta.get("sourceSystem").get("name").asText());
		assertEquals("IG.AE", meta.get("itemGroupOID").asText());
		assertEquals(2, meta.get("records").asLong());
		assertEquals("AE", meta.get("name").asText());
		// The unset fileOID is left out, not written as null.
		assertFalse(meta.has("fileOID"));
		JsonNode seq = meta.get("columns").get(1);
		assertEquals("integer", seq.get("dataType").asText());
		assertEquals(8, seq.get("length").asInt());
		assertEquals(2, seq.get("keySequence").asInt());
		// A length of 0 counts as unset and is omitted.
		assertFalse(meta.get("columns").get(0).has("length"));

		assertEquals(MAPPER.readTree("[\"S1\",1,2.5,true,\"2026-01-02\"]"), rows.get(0));
		assertEquals(MAPPER.readTree("[\"S2\",2,3,false,\"2026-01-03\"]"), rows.get(1));
	}

	@Test
	void fileTargetExistsOnlyAfterAGoodClose(@TempDir Path aDir) throws IOException {
		Path target = aDir.resolve("ae.json");

		// A writer closed before any metadata leaves no file.
		new DsjTableWriter(DsjTableWriterFormat.JSON, target).close();
		assertEquals(0, countFiles(aDir));

		var shortWriter = new DsjTableWriter(DsjTableWriterFormat.NDJSON, target);
		shortWriter.writeMetadata(table(2, "string"));
		shortWriter.writeRow("only one");
		// Two records were declared but only one row was written, so close fails and the target is
		// not created.
		assertThrows(IOException.class, shortWriter::close);
		assertEquals(0, countFiles(aDir));

		try (var writer = new DsjTableWriter(DsjTableWriterFormat.JSON, target)) {
			writer.writeMetadata(table(1, "string"));
			writer.writeRow("one");
			// The target is still missing before close, and afterwards exactly one file is left in
			// the directory.
			assertFalse(Files.exists(target));
			// The try block then closes it again, so a second close must do no harm.
			writer.close();
		}
		assertEquals(1, countFiles(aDir));
		assertEquals("one", MAPPER.readTree(target.toFile()).get("rows").get(0).get(0).asText());
	}

	private static long countFiles(Path aDir) throws IOException {
		try (var files = Files.list(aDir)) {
			return files.count();
		}
	}

	/** Writes one row of one column of the given type and gives the written value. */
	private static JsonNode writeOne(String aDataType, Object aValue) throws IOException {
		var out = new ByteArrayOutputStream();
		try (var writer = new DsjTableWriter(DsjTableWriterFormat.JSON, out)) {
			writer.writeMetadata(table(1, aDataType));
			writer.writeRow(aValue);
		}
		// The first value of the first row, as Jackson read it.
		return MAPPER.readTree(out.toByteArray()).get("rows").get(0).get(0);
	}

	@Test
	void numericColumnsCheckTheValue() throws IOException {
		// An integer column refuses 2.5 and the text "3.0" but takes the double 3.0 as 3. NaN
		// given as a number or as text is written as null.
		assertThrows(IOException.class, () -> writeOne("integer", 2.5));
		assertThrows(IOException.class, () -> writeOne("integer", "3.0"));
		assertEquals(3, writeOne("integer", 3.0).asLong());
		assertTrue(writeOne("double", Double.NaN).isNull());
		assertTrue(writeOne("float", "NaN").isNull());
	}

	@Test
	void booleanColumnTakesWordsInAnyCaseAndNumbers() throws IOException {
		// Words are read in any case and any non-zero number counts as true, while the text "1" is
		// refused.
		assertTrue(writeOne("boolean", "TRUE").booleanValue());
		assertFalse(writeOne("boolean", "False").booleanValue());
		assertTrue(writeOne("boolean", 2).booleanValue());
		assertFalse(writeOne("boolean", 0).booleanValue());
		assertThrows(IOException.class, () -> writeOne("boolean", "1"));
	}

	@Test
	void writerRefusesCallsOutOfOrderAndBadMetadata() throws IOException {
		// A row before the metadata, a second set of metadata, and a row after the declared count
		// are all state errors. Records of -1, an unknown dataType and a wrong value count are
		// argument errors. Refused metadata does not count as written, so the next writeMetadata
		// still succeeds.
		var writer = new DsjTableWriter(DsjTableWriterFormat.JSON, new ByteArrayOutputStream());
		assertThrows(IllegalStateException.class, () -> writer.writeRow("x"));
		assertThrows(IllegalArgumentException.class, () -> writer.writeMetadata(table(-1, "string")));
		assertThrows(IllegalArgumentException.class, () -> writer.writeMetadata(table(1, "text")));
		writer.writeMetadata(table(1, "string"));
		assertThrows(IllegalStateException.class, () -> writer.writeMetadata(table(1, "string")));
		assertThrows(IllegalArgumentException.class, () -> writer.writeRow("a", "b"));
		writer.writeRow("a");
		assertThrows(IllegalStateException.class, () -> writer.writeRow("b"));
		writer.close();
	}
}
