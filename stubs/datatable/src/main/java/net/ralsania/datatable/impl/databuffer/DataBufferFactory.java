// Stand-in for the maker's data-table library (not served by any registry): only the members this project calls.
package net.ralsania.datatable.impl.databuffer;

import java.util.Arrays;

/** Creates numeric buffers. */
public final class DataBufferFactory {

    private static final DataBufferFactory INSTANCE = new DataBufferFactory();

    private DataBufferFactory() {}

    public static DataBufferFactory get() {
        return INSTANCE;
    }

    /** A new empty buffer for values from {@code min} to {@code max}. */
    public IDataBufferNumeric createForRange(long min, long max) {
        return new LongBuffer();
    }

    private static final class LongBuffer implements IDataBufferNumeric {
        private long[] values = new long[16];
        private int size;

        @Override
        public int size() {
            return size;
        }

        @Override
        public long getValueAsLong(int index) {
            return values[checkIndex(index)];
        }

        @Override
        public void setExpectedSize(int expected) {
            if (expected > values.length) {
                values = Arrays.copyOf(values, expected);
            }
        }

        @Override
        public void addValue(long value) {
            if (size == values.length) {
                values = Arrays.copyOf(values, size * 2);
            }
            values[size++] = value;
        }

        @Override
        public void setLongValue(int index, long value) {
            values[checkIndex(index)] = value;
        }

        private int checkIndex(int index) {
            return java.util.Objects.checkIndex(index, size);
        }
    }
}
