/*
 * Parses one text value into the internal form Flink's table runtime uses. The parse is chosen by
 * a ByteSerializer.ValueType and, for decimals, by the precision and scale of the declared
 * DataType.
 */
package com.alibaba.ververica.connectors.common.util;

import java.math.BigDecimal;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.util.DataFormatConverters;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.DecimalType;

/**
 * Turns the text form of a value into Flink's internal value.
 */
public final class StringSerializer {
	public static final DataFormatConverters.TimestampConverter timestampConverter =
			new DataFormatConverters.TimestampConverter(3);

	private StringSerializer() {}

	/**
	 * @param emptyAsNull whether an empty text of a type other than string stands for null.
	 */
	public static Object deserialize(String value, ByteSerializer.ValueType type, DataType dataType, boolean emptyAsNull) {
		// Null text always gives null. Empty text gives null only with emptyAsNull and only for
		// non-string types, so an empty string column stays an empty StringData.
		if (value == null || (emptyAsNull && value.isEmpty() && type != ByteSerializer.ValueType.V_String)) {
			return null;
		}
		switch (type) {
			case V_Boolean:
				// Boolean.valueOf gives false for any text other than true in any case, so bad
				// text never throws here. The numeric parses below throw NumberFormatException
				// instead.
				return Boolean.valueOf(value);
			case V_Byte:
				return Byte.valueOf(value);
			case V_Short:
				return Short.valueOf(value);
			case V_Integer:
				return Integer.valueOf(value);
			case V_Long:
				return Long.valueOf(value);
			case V_Float:
				return Float.valueOf(value);
			case V_Double:
				return Double.valueOf(value);
			case V_String:
				return StringData.fromString(value);
			case V_BigDecimal:
				DecimalType decimalType = (DecimalType) dataType.getLogicalType();
				// The scale comes from the declared type: with DECIMAL(10, 2), 3.1 becomes 3.10.
				return DecimalData.fromBigDecimal(new BigDecimal(value), decimalType.getPrecision(), decimalType.getScale());
			default:
				// Timestamp, date and Unsupported types end up here, so callers must parse those
				// themselves, as HologresExample.parse does.
				throw new UnsupportedOperationException("Cannot deserialize " + type + " from text: " + value);
		}
	}
}
