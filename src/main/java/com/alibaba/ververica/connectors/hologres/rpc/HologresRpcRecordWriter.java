/*
 * Turns Flink field values into a list of RPC cells, one slot per field: newRecord makes the
 * slots, and each write method fills one index with a Cell built from the value after converting
 * it to the form the cell expects.
 */
package com.alibaba.ververica.connectors.hologres.rpc;

import com.alibaba.blink.store.client.Cell;
import com.alibaba.ververica.connectors.hologres.api.table.RowDataWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;

/**
 * Writer that writes field values into hologres cells, as {@link HologresRpcRecordReader} reads
 * them back.
 */
public class HologresRpcRecordWriter implements RowDataWriter<List<Cell>> {
	@Override
	public List<Cell> newRecord(int fieldCount) {
		// Slots start as null so that set works at any index below fieldCount; a field that is
		// never written stays null.
		return new ArrayList<>(Collections.nCopies(fieldCount, (Cell) null));
	}

	@Override
	public void writeObject(List<Cell> record, int index, Object value) {
		record.set(index, new Cell(value));
	}

	@Override
	public void writeString(List<Cell> record, int index, StringData value) {
		record.set(index, new Cell(value.toString()));
	}

	@Override
	public void writeDecimal(List<Cell> record, int index, DecimalData value) {
		record.set(index, new Cell(value.toBigDecimal()));
	}

	/**
	 * A timestamp cell holds microseconds.
	 */
	@Override
	public void writeTimestamp(List<Cell> record, int index, TimestampData value) {
		// Example: getMillisecond 1600000000123 and getNanoOfMillisecond 456789 give
		// 1600000000123000 + 456 = 1600000000123456 microseconds; nanoseconds below one
		// microsecond are dropped.
		record.set(index, new Cell(value.getMillisecond() * 1000 + value.getNanoOfMillisecond() / 1000));
	}

	/**
	 * A timestamptz cell holds epoch milliseconds.
	 */
	@Override
	public void writeTimestamptz(List<Cell> record, int index, TimestampData value) {
		// Goes through java.sql.Timestamp, whose getTime gives milliseconds, so any part below one
		// millisecond is dropped.
		record.set(index, new Cell(value.toTimestamp().getTime()));
	}
}
