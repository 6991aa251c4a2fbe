/*
 * Classifies a Java value class into a ValueType that callers can switch on, such as
 * StringSerializer when it parses text.
 */
package com.alibaba.ververica.connectors.common.util;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * The value types a field can be serialized as.
 */
public final class ByteSerializer {
	private ByteSerializer() {}

	/**
	 * Value type of a field.
	 */
	public enum ValueType {
		V_Boolean, V_Byte, V_Short, V_Integer, V_Long, V_Float, V_Double, V_String, V_BigDecimal,
		/**
		 * Unsupported is returned for any class not listed.
		 */
		V_Timestamp, V_LocalDateTime, V_Date, V_LocalDate, Unsupported
	}

	/**
	 * Maps a field's type class to its value type, or Unsupported.
	 */
	public static ValueType getTypeIndex(Class<?> clazz) {
		// Classes are compared exactly, so primitive classes such as int.class, and subclasses,
		// fall through to Unsupported. The java.sql and java.time date classes map to separate
		// values. Example: Flink's default conversion class for DECIMAL is BigDecimal, which gives
		// V_BigDecimal.
		if (clazz == Boolean.class) {
			return ValueType.V_Boolean;
		} else if (clazz == Byte.class) {
			return ValueType.V_Byte;
		} else if (clazz == Short.class) {
			return ValueType.V_Short;
		} else if (clazz == Integer.class) {
			return ValueType.V_Integer;
		} else if (clazz == Long.class) {
			return ValueType.V_Long;
		} else if (clazz == Float.class) {
			return ValueType.V_Float;
		} else if (clazz == Double.class) {
			return ValueType.V_Double;
		} else if (clazz == String.class) {
			return ValueType.V_String;
		} else if (clazz == BigDecimal.class) {
			return ValueType.V_BigDecimal;
		} else if (clazz == Timestamp.class) {
			return ValueType.V_Timestamp;
		} else if (clazz == LocalDateTime.class) {
			return ValueType.V_LocalDateTime;
		} else if (clazz == Date.class) {
			return ValueType.V_Date;
		} else if (clazz == LocalDate.class) {
			return ValueType.V_LocalDate;
		}
		return ValueType.Unsupported;
	}
}
