/*
 * Checks lookups by key through a reader built with createTableReader on the example schema with
 * id as the key: a full row, a row with nulls, a missing key, and a lookup after the table has
 * been recreated under the same name while the reader stays open.
 */
package com.alibaba.ververica.connectors.hologres.rpc;

import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.example.HologresExample;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.junit.Test;

import static com.alibaba.ververica.connectors.hologres.PostgresTables.create;
import static com.alibaba.ververica.connectors.hologres.PostgresTables.execute;
import static com.alibaba.ververica.connectors.hologres.PostgresTables.param;
import static com.alibaba.ververica.connectors.hologres.example.HologresExample.SCHEMA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The lookup job, through the reader that createTableReader builds.
 */
public class HologresRpcReaderTest {

	private static HologresRpcReader<RowData> openReader(String table) throws Exception {
		HologresConnectionParam param = param(table);
		// The reader takes the Flink schema, the key column names and a HologresTableSchema
		// obtained from the connection's JDBC options.
		HologresRpcReader<RowData> reader = HologresRpcReader.createTableReader(
				param, SCHEMA, new String[] {"id"}, HologresTableSchema.get(param.getJdbcOptions()));
		// The example provides the runtime context the reader opens with.
		reader.open(HologresExample.runtimeContext());
		return reader;
	}

	@Test
	public void getsEachKeysRowAndNullForMissingKey() throws Exception {
		create("lookup_rows");
		execute("INSERT INTO lookup_rows VALUES (1, 'a', 1.50, '2024-01-02 03:04:05.123', '2024-01-02', 0, 1),"
				+ " (2, 'b', NULL, NULL, NULL, 0, 2)");
		HologresRpcReader<RowData> reader = openReader("lookup_rows");
		// Field order is id, name, price, ts, day; the decimal comes back at precision 10 and
		// scale 2, the timestamp keeps its milliseconds, and day is an epoch-day int.
		assertEquals(GenericRowData.of(1, StringData.fromString("a"), DecimalData.fromBigDecimal(new BigDecimal("1.50"), 10, 2),
				TimestampData.fromLocalDateTime(LocalDateTime.parse("2024-01-02T03:04:05.123")),
				(int) LocalDate.of(2024, 1, 2).toEpochDay()), reader.get(GenericRowData.of(1)));
		assertEquals(GenericRowData.of(2, StringData.fromString("b"), null, null, null), reader.get(GenericRowData.of(2)));
		// A key with no row gives null rather than an exception.
		assertNull(reader.get(GenericRowData.of(3)));
		reader.close();
	}

	/**
	 * The timeout stops the test if the lookup after recreation never returns.
	 */
	@Test(timeout = 60000)
	public void lookupOnRecreatedTableIsHeldBackUntilTableIsFetchedAgain() throws Exception {
		create("lookup_recreated");
		execute("INSERT INTO lookup_recreated (id, name) VALUES (1, 'old')");
		HologresRpcReader<RowData> reader = openReader("lookup_recreated");
		assertEquals(StringData.fromString("old"), reader.get(GenericRowData.of(1)).getString(1));
		// Running the script again recreates the table while the reader stays open, and a new row
		// is then inserted for the same key.
		create("lookup_recreated");
		execute("INSERT INTO lookup_recreated (id, name) VALUES (1, 'new')");
		// The lookup must return the recreated table's value, not the one read before.
		assertEquals(StringData.fromString("new"), reader.get(GenericRowData.of(1)).getString(1));
		reader.close();
	}
}
