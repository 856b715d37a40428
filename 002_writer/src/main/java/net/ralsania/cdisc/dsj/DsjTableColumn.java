package net.ralsania.cdisc.dsj;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * One column of a Dataset-JSON table, as written in its {@code columns} array.
 *
 */
@Value
@Builder
public class DsjTableColumn {
	String itemOID;
	String name;
	String label;
	/** The Dataset-JSON data type, e.g. {@code "integer"} (see {@link ColumnDataType#getFor}). */
	String dataType;
	/** Optional: {@code "integer"} or {@code "decimal"} (see {@link ColumnTargetDataType#getFor}). */
	@Nullable String targetDataType;
	/** 0 when not set. */
	int length;
	@Nullable String displayFormat;
	/** 0 when not set. */
	int keySequence;
}
