package net.ralsania.cdisc.dsj;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * The Dataset-JSON 1.1 column target data types.
 *
 */
@Getter
public enum ColumnTargetDataType {
	INTEGER("integer"),
	DECIMAL("decimal");

	/** The value of {@code targetDataType} in the Dataset-JSON file. */
	private final String jsonValue;

	ColumnTargetDataType(String aJsonValue) {
		jsonValue = aJsonValue;
	}

	/**
	 * @param aValue the Dataset-JSON {@code targetDataType} value, or null when the column has none
	 * @return the matching target data type, or null for null
	 * @throws IllegalArgumentException for a value that is no Dataset-JSON target data type
	 */
	public static @Nullable ColumnTargetDataType getFor(@Nullable String aValue) {
		if (aValue == null) return null;
		for (ColumnTargetDataType t : values()) {
			if (t.jsonValue.equals(aValue)) return t;
		}
		throw new IllegalArgumentException("Unknown Dataset-JSON targetDataType: " + aValue);
	}
}
