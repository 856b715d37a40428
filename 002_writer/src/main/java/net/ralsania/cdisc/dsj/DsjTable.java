package net.ralsania.cdisc.dsj;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.Data;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The metadata of a Dataset-JSON table: the members that precede the rows, and its columns.
 * The row data itself is not held here; it is passed to the writer row by row.
 *
 */
@Data
public class DsjTable {

	/**
	 * The system that produced the data, written as the {@code sourceSystem} object.
	 */
	@Value
	public static class SourceSystem {
		String name;
		String version;
	}

	private String datasetJSONCreationDateTime;
	private String datasetJSONVersion;
	private @Nullable String fileOID;
	private @Nullable String dbLastModifiedDateTime;
	private @Nullable String originator;
	private @Nullable SourceSystem sourceSystem;
	private @Nullable String studyOID;
	private @Nullable String metaDataVersionOID;
	private @Nullable String metaDataRef;
	private String itemGroupOID;
	/** The number of rows; -1 until it is set. */
	private long records = -1;
	private String name;
	private String label;
	/** The columns, in the order of the values of each row. */
	private final List<DsjTableColumn> columns = new ArrayList<>();

	public int getColumnCount() {
		return columns.size();
	}

	public DsjTableColumn getColumn(int aIndex) {
		return columns.get(aIndex);
	}

	public Stream<DsjTableColumn> getColumnsStream() {
		return columns.stream();
	}
}
