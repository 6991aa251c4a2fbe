/*
 * Sets field index of a Hologres record from a Flink internal value. write picks the typed setter
 * from the logical type, and an implementation supplies the setters and record creation.
 */
package com.alibaba.ververica.connectors.hologres.api.table;

import java.io.Serializable;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.LogicalType;

/**
 * Writes Flink internal values into the fields of a Hologres record.
 *
 * @param <T> record type.
 */
public interface RowDataWriter<T> extends Serializable {
	/**
	 * Callers then fill indices 0 to fieldCount - 1.
	 */
	T newRecord(int fieldCount);

	/**
	 * A null, or a boxed boolean or number; a date is its Integer of days.
	 */
	void writeObject(T record, int index, Object value);

	void writeString(T record, int index, StringData value);

	void writeDecimal(T record, int index, DecimalData value);

	void writeTimestamp(T record, int index, TimestampData value);

	void writeTimestamptz(T record, int index, TimestampData value);

	/**
	 * Writes a value of the given type; a timestamp goes to a timestamptz column when asked.
	 */
	default void write(T record, int index, Object value, LogicalType type, boolean timestamptz) {
		// A null always goes through writeObject, whatever the type, so the typed setters never
		// receive null.
		if (value == null) {
			writeObject(record, index, null);
			return;
		}
		switch (type.getTypeRoot()) {
			case CHAR:
			case VARCHAR:
				writeString(record, index, (StringData) value);
				break;
			case DECIMAL:
				writeDecimal(record, index, (DecimalData) value);
				break;
			case TIMESTAMP_WITHOUT_TIME_ZONE:
			case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
				if (timestamptz) {
					writeTimestamptz(record, index, (TimestampData) value);
				} else {
					writeTimestamp(record, index, (TimestampData) value);
				}
				break;
			// Every other type, including INTEGER, DATE, BINARY and ARRAY, reaches writeObject as
			// its internal value.
			default:
				writeObject(record, index, value);
		}
	}
}
