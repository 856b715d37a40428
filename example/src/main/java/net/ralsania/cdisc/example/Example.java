/*
 * Builds five small in-memory study tables from comma-separated rows, prints the results of
 * several rule runs over them, then prints the AE table as NDJSON Dataset-JSON. The rows and table
 * helpers turn text into MemoryDataTable instances. Main hands these tables to RuleRunnerExample,
 * then runs one rule itself with a resolver that looks tables up by name. toDatasetJson reads only
 * through the IDataTable interface: table and column metadata first, then each cell row by row.
 */
package net.ralsania.cdisc.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.core.RulePackageLoader;
import net.ralsania.cdisc.core.exec.DatasetResolver;
import net.ralsania.cdisc.core.exec.RuleRunner;
import net.ralsania.cdisc.core.exec.RuleRunnerExample;
import net.ralsania.cdisc.dsj.DsjTable;
import net.ralsania.cdisc.dsj.DsjTableColumn;
import net.ralsania.cdisc.dsj.writer.DsjTableWriter;
import net.ralsania.cdisc.dsj.writer.DsjTableWriterFormat;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.MemoryDataTable;
import net.ralsania.datatable.impl.MemoryDataTable.Column;

/**
 * The example program: builds small study tables, runs the rules of {@code rules/} on them through
 * {@link RuleRunnerExample}, and writes the AE table as Dataset-JSON. Run it from the repository root.
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] args) throws IOException {
		// AE declares typed, labelled columns so its Dataset-JSON carries types, labels and
		// lengths. Its rows include an end day before the start day (10 then 8), a negative start
		// day and an empty end day, which the table treats as missing.
		var ae = new MemoryDataTable("AE", "Adverse Event", List.of(
				new Column("STUDYID"), new Column("DOMAIN"), new Column("USUBJID"),
				new Column("AESEQ", "Sequence Number", "integer", 8, null),
				new Column("AETERM", "Reported Term for the Adverse Event", "string", 200, null),
				new Column("AEDECOD", "Dictionary-Derived Term for the Adverse Event", "string", 200, null),
				new Column("AESEV"), new Column("AESER"),
				new Column("AESTDY", "Study Day of Start of Adverse Event", "integer", 8, null),
				new Column("AEENDY", "Study Day of End of Adverse Event", "integer", 8, null)),
				rows("ST1,AE,S1,1,HEADACHE,Headache,MILD,N,3,5",
						"ST1,AE,S1,2,NAUSEA,Nausea,MILD,Y,10,8",
						"ST1,AE,S2,1,rash,Rash,SEVERE,Y,-2,",
						"ST1,AE,S3,1,DIZZINESS,Dizziness,UNKNOWN,N,2,4"));
		// Every column here comes from the one-argument Column, so each is a string with no label
		// and length 0.
		var dm = table("DM", "STUDYID,DOMAIN,USUBJID,AGE,SEX", "ST1,DM,S1,34,F", "ST1,DM,S2,16,M");
		var vs = table("VS", "STUDYID,DOMAIN,USUBJID,VSSEQ,VSTESTCD,VSORRES", "ST1,VS,S1,1,SYSBP,120");
		var lb = table("LB", "STUDYID,DOMAIN,USUBJID,LBSEQ,LBTESTCD,LBORRES,LBNRIND",
				"ST1,LB,S1,1,ALT,40,NORMAL", "ST1,LB,S2,1,ALT,95,HIGH");
		// Each RELID links one AE record to one LB record of the same subject: R1 links S1 AESEQ 2
		// with LBSEQ 1, and R2 links S2 AESEQ 1 with LBSEQ 1.
		var relrec = table("RELREC", "STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,RELID",
				"ST1,AE,S1,AESEQ,2,R1", "ST1,LB,S1,LBSEQ,1,R1", "ST1,AE,S2,AESEQ,1,R2", "ST1,LB,S2,LBSEQ,1,R2");

		System.out.println("== The first rule of the package against AE");
		RuleRunnerExample.singleTableExample(ae);
		System.out.println("== The rules that apply to AE");
		RuleRunnerExample.allRulesSingleTable(ae, "AE");
		System.out.println("== The rules that apply to DM");
		RuleRunnerExample.allRulesSingleTable(dm, "DM");
		System.out.println("== Every rule against AE, with DM and VS resolvable");
		RuleRunnerExample.multipleTablesExample(ae, dm, vs);

		System.out.println("== CORE-000005 against AE, with RELREC relating AE to LB");
		Map<String, IDataTable> datasets = Map.of("AE", ae, "LB", lb, "RELREC", relrec);
		// Map.get backs the resolver, so any name other than AE, LB or RELREC resolves to null.
		DatasetResolver resolver = datasets::get;
		// The rule path is relative, so it resolves against the working directory.
		var rule = RulePackageLoader.loadCombined(Path.of("rules/rules-sdtmig-3-4.json")).getRules().get("CORE-000005");
		var result = RuleRunner.execute(rule, ae, resolver);
		System.out.printf("[%s] %d violation(s): %s%n", result.getRuleId(), result.getViolationCount(), result.getMessage());
		result.getViolations().forEach(v -> System.out.printf("  Row %d: %s%n", v.getRowNumber(), v.getValues()));

		System.out.println("== AE as Dataset-JSON (NDJSON)");
		System.out.print(toDatasetJson(ae));
	}

	private static List<String[]> rows(String... rows) {
		// The limit of -1 keeps trailing empty fields. The third AE row therefore splits into 10
		// values ending in "", not 9, and getColumn(9) stays inside its array.
		return Arrays.stream(rows).map(r -> r.split(",", -1)).toList();
	}

	private static MemoryDataTable table(String name, String header, String... rows) {
		// The name also serves as the label.
		return new MemoryDataTable(name, name, Arrays.stream(header.split(",")).map(Column::new).toList(), rows(rows));
	}

	private static String toDatasetJson(IDataTable table) throws IOException {
		var meta = table.getMetaData();
		var dsj = new DsjTable();
		// A fixed creation timestamp makes the output identical on every run.
		dsj.setDatasetJSONCreationDateTime("2026-01-01T00:00:00");
		dsj.setDatasetJSONVersion("1.1.0");
		dsj.setItemGroupOID("IG." + meta.getName());
		dsj.setName(meta.getName());
		dsj.setLabel(meta.getLabel());
		dsj.setRecords(table.getRowCount());
		for (int c = 0; c < meta.getColumnCount(); c++) {
			var column = meta.getColumnMetaData(c);
			// Item OIDs take the form IT.<table>.<column>. A null label falls back to the column
			// name, so AE's DOMAIN is labelled "DOMAIN".
			dsj.getColumns().add(DsjTableColumn.builder().itemOID("IT." + meta.getName() + "." + column.getName())
					.name(column.getName()).label(column.getLabel() == null ? column.getName() : column.getLabel())
					.dataType(column.getDataType()).length(column.getLength()).build());
		}
		var out = new ByteArrayOutputStream();
		// Try-with-resources closes the writer before out is decoded below.
		try (var writer = new DsjTableWriter(DsjTableWriterFormat.NDJSON, out)) {
			writer.writeMetadata(dsj);
			for (long r = 0; r < table.getRowCount(); r++) {
				var values = new String[meta.getColumnCount()];
				for (int c = 0; c < values.length; c++) {
					var value = table.getColumn(c).getDataValue(r);
					// Cells that are null or empty are written as null rather than as "".
					values[c] = value.isMissingOrInvalid() ? null : value.getValueAsString();
				}
				writer.writeRow((Object[]) values);
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
