package net.ralsania.cdisc.dsj;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * The Dataset-JSON 1.1 column data types.
 *
 */
@Getter
public enum ColumnDataType {
	STRING("string"),
	INTEGER("integer"),
	FLOAT("float"),
	DOUBLE("double"),
	DECIMAL("decimal"),
	BOOLEAN("boolean"),
	DATE("date"),
	DATETIME("datetime"),
	TIME("time"),
	URI("URI");

	/** The value of {@code dataType} in the Dataset-JSON file. */
	private final String jsonValue;

	ColumnDataType(String aJsonValue) {
		jsonValue = aJsonValue;
	}

	/**
	 * @param aValue the Dataset-JSON {@code dataType} value, e.g. {@code "integer"}
	 * @return the matching data type
	 * @throws IllegalArgumentException for a value that is no Dataset-JSON data type
	 */
	public static ColumnDataType getFor(@Nullable String aValue) {
		for (ColumnDataType t : values()) {
			if (t.jsonValue.equals(aValue)) return t;
		}
		throw new IllegalArgumentException("Unknown Dataset-JSON dataType: " + aValue);
	}
}
