/*
 * Checks how BinlogRecordConverter maps a binlog tuple onto the example schema. Values are matched
 * to columns by name from a topic schema listing them in another order, event types become row
 * kinds depending on cdcMode, and construction or conversion fails with fixed messages for a
 * missing column, an unsupported type or an unknown event type.
 */
package com.alibaba.ververica.connectors.hologres.binlog;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.types.RowKind;
import org.junit.Test;

import shaded.hologres.com.aliyun.datahub.client.model.GetTopicResult;
import shaded.hologres.com.aliyun.datahub.client.model.RecordSchema;
import shaded.hologres.com.aliyun.datahub.client.model.TupleRecordData;

import static com.alibaba.ververica.connectors.hologres.example.HologresExample.SCHEMA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Conversions and errors of {@link BinlogRecordConverter}.
 */
public class BinlogRecordConverterTest {
	/** The topic's fields in another order than the table's columns. */
	private static final GetTopicResult TOPIC = new GetTopicResult(new RecordSchema(Arrays.asList(
			"hg_binlog_lsn", "hg_binlog_event_type", "hg_binlog_timestamp_us", "day", "ts", "price", "name", "id")));

	private static RowData convert(boolean cdcMode, Object... values) {
		return new BinlogRecordConverter("t", SCHEMA, TOPIC, cdcMode).convertTo(new TupleRecordData(values));
	}

	@Test
	public void convertsBinlogValues() {
		// The day column arrives as epoch microseconds, the date's milliseconds times 1000, and
		// must come out as the epoch day in field 4.
		long dayMicros = Date.valueOf("2024-01-02").getTime() * 1000;
		// Event type 7 with cdcMode on gives UPDATE_AFTER; ts of 1600000000123456 microseconds
		// must equal 1600000000123 milliseconds at precision 3, so the sub-millisecond part is
		// dropped, and price 1.5 comes out as 1.50 at scale 2.
		RowData row = convert(true, 1L, 7L, 0L, dayMicros, 1600000000123456L, new BigDecimal("1.5"), "x", 5);
		assertEquals(RowKind.UPDATE_AFTER, row.getRowKind());
		assertEquals(5, row.getInt(0));
		assertEquals("x", row.getString(1).toString());
		assertEquals(DecimalData.fromBigDecimal(new BigDecimal("1.50"), 10, 2), row.getDecimal(2, 10, 2));
		assertEquals(TimestampData.fromTimestamp(new Timestamp(1600000000123L)), row.getTimestamp(3, 3));
		assertEquals(LocalDate.of(2024, 1, 2).toEpochDay(), row.getInt(4));

		// Event type 2 gives DELETE; ts may also arrive as text, and null values stay null in
		// fields 1, 2 and 4.
		row = convert(true, 2L, 2L, 0L, null, "2024-01-02 03:04:05", null, null, 6);
		assertEquals(RowKind.DELETE, row.getRowKind());
		assertEquals(TimestampData.fromTimestamp(Timestamp.valueOf("2024-01-02 03:04:05")), row.getTimestamp(3, 3));
		assertTrue(row.isNullAt(1) && row.isNullAt(2) && row.isNullAt(4));

		// With cdcMode off, a before-update event (type 3) still comes out as INSERT.
		assertEquals(RowKind.INSERT, convert(false, 3L, 3L, 0L, null, null, null, null, 7).getRowKind());
	}

	@Test
	public void rejectsMissingColumnUnsupportedTypeAndUnknownEventType() {
		try {
			// The topic lacks price, so the constructor fails naming that column and the table
			// name t.
			new BinlogRecordConverter("t", SCHEMA, new GetTopicResult(new RecordSchema(Arrays.asList(
					"hg_binlog_lsn", "hg_binlog_event_type", "id", "name", "ts", "day"))), true);
			fail();
		} catch (RuntimeException e) {
			assertEquals("column price is not found in schema of hologres source table t.", e.getMessage());
		}
		try {
			// A BYTES column is rejected with a ValidationException while the converter is built,
			// before any record is seen.
			new BinlogRecordConverter("t", TableSchema.builder().field("id", DataTypes.BYTES()).build(), TOPIC, true);
			fail();
		} catch (ValidationException e) {
			assertTrue(e.getMessage().contains("does not support the data type BYTES"));
		}
		try {
			// Type 9 is not a known event type; conversion throws with the raw value in the
			// message.
			convert(true, 1L, 9L, 0L, null, null, null, null, 5);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Could not recognize binlog type :9", e.getMessage());
		}
	}
}
