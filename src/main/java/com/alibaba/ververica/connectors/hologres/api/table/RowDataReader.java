/*
 * Typed accessors that read field index of a Hologres record as the internal value Flink keeps for
 * that logical type. HologresRowDataConverter picks the accessor from each field's type.
 */
package com.alibaba.ververica.connectors.hologres.api.table;

import java.io.Serializable;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericArrayData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;

/**
 * Reads the fields of a Hologres record as Flink internal values.
 *
 * @param <T> record type.
 */
public interface RowDataReader<T> extends Serializable {
	/**
	 * Throws when a column of this Hologres type cannot be read.
	 */
	void checkHologresTypeSupported(int hologresType, String typeName);

	Boolean readBoolean(T record, int index);

	Byte readByte(T record, int index);

	Short readShort(T record, int index);

	Integer readInt(T record, int index);

	Float readFloat(T record, int index);

	Double readDouble(T record, int index);

	StringData readString(T record, int index);

	/**
	 * A date comes back as an Integer count of days, the form Flink keeps DATE in.
	 */
	Integer readDate(T record, int index);

	Long readLong(T record, int index);

	Integer readTime(T record, int index);

	/**
	 * Used instead of readTimestamp when the Hologres column is timestamptz.
	 */
	TimestampData readTimestamptz(T record, int index);

	TimestampData readTimestamp(T record, int index);

	Object readObject(T record, int index);

	byte[] readBinary(T record, int index);

	/**
	 * Precision and scale come from the field's Flink DECIMAL type.
	 */
	DecimalData readDecimal(T record, int index, int decimalPrecision, int decimalScale);

	GenericArrayData readIntArray(T record, int index);

	GenericArrayData readLongArray(T record, int index);

	GenericArrayData readFloatArray(T record, int index);

	GenericArrayData readDoubleArray(T record, int index);

	GenericArrayData readBooleanArray(T record, int index);

	GenericArrayData readStringArray(T record, int index);
}
