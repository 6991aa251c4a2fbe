package com.alibaba.blink.store.client;

import java.math.BigDecimal;
import java.util.List;

/**
 * Stand-in for the Hologres RPC client's cell: one value. A date is an Integer of days, a
 * timestamp a Long of microseconds, a timestamptz a Long of epoch milliseconds, a numeric a
 * BigDecimal and an array a List of cells.
 */
public class Cell {
	private final Object value;

	public Cell(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public Boolean getBoolean() {
		return (Boolean) value;
	}

	public Byte getInt8() {
		return value == null ? null : ((Number) value).byteValue();
	}

	public Short getInt16() {
		return value == null ? null : ((Number) value).shortValue();
	}

	public Integer getInt32() {
		return value == null ? null : ((Number) value).intValue();
	}

	public Long getInt64() {
		return value == null ? null : ((Number) value).longValue();
	}

	public Float getFloat() {
		return value == null ? null : ((Number) value).floatValue();
	}

	public Double getDouble() {
		return value == null ? null : ((Number) value).doubleValue();
	}

	public String getString() {
		return (String) value;
	}

	public Long getTimestamp() {
		return (Long) value;
	}

	public BigDecimal getDecimal() {
		return (BigDecimal) value;
	}

	@SuppressWarnings("unchecked")
	public List<Cell> getArray() {
		return (List<Cell>) value;
	}
}
