/*
 * Runs the binlog source against the tests' PostgreSQL tables, through the example's readBinlog
 * and shardSplitReader. Each test builds a table and its _holobinlog table, then checks the rows
 * emitted and the splits returned for checkpointing. The cases cover snapshot then binlog with
 * resumption from the returned LSNs, a split added after an earlier fetch, an upsert source
 * starting from a timestamp, and a missing binlog table failing after retries.
 */
package com.alibaba.ververica.connectors.hologres.binlog;

import com.alibaba.ververica.connectors.hologres.binlog.source.reader.HologresBinlogShardSplitReader;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.example.HologresExample;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.table.data.RowData;
import org.apache.flink.types.Row;
import org.junit.Test;

import static com.alibaba.ververica.connectors.hologres.PostgresTables.create;
import static com.alibaba.ververica.connectors.hologres.PostgresTables.execute;
import static com.alibaba.ververica.connectors.hologres.PostgresTables.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The binlog source job, through the reader as the example builds it.
 */
public class HologresBinlogJobTest {

	/**
	 * Shard 0 holds row 1 (lsn 10), shard 1 row 2 (lsn 20); the binlog then updates 1 and deletes 2.
	 */
	private static void createTable(String table) throws Exception {
		create(table);
		// Table rows carry their shard and LSN in the last two columns; binlog rows give shard,
		// LSN, event type (5 insert, 3 before-update, 7 after-update, 2 delete) and a microsecond
		// timestamp with only id and name filled, so binlog rows come out with null price, ts and
		// day.
		execute("INSERT INTO " + table + " VALUES (1, 'a', 1.50, '2024-01-02 03:04:05', '2024-01-02', 0, 10),"
				+ " (2, 'b', 2.00, NULL, NULL, 1, 20);"
				+ " INSERT INTO " + table + "_holobinlog (hg_shard_id, hg_binlog_lsn, hg_binlog_event_type,"
				+ " hg_binlog_timestamp_us, id, name) VALUES (0, 10, 5, 1000, 1, 'a'), (1, 20, 5, 1000, 2, 'b'),"
				+ " (0, 11, 3, 2000, 1, 'a'), (0, 12, 7, 2000, 1, 'a2'), (1, 21, 2, 3000, 2, 'b')");
	}

	private static List<String> sorted(List<?> values) {
		// Comparing sorted text keeps the assertions independent of the order in which shards are
		// read.
		return values.stream().map(Object::toString).sorted().collect(Collectors.toList());
	}

	@Test
	public void readsSnapshotThenLaterBinlogAndResumesFromCheckpointedLsn() throws Exception {
		createTable("binlog_initial");
		HologresConnectionParam param = param("binlog_initial", "cdcmode", "true");
		// LSN -1 with snapshotCompleted false makes each split read its shard's snapshot before
		// the binlog.
		Tuple2<List<Row>, List<HologresBinlogInputSplit>> result = HologresExample.readBinlog(param, Arrays.asList(
				new HologresBinlogInputSplit("0", -1L, 0L, false), new HologresBinlogInputSplit("1", -1L, 0L, false)));
		// The binlog inserts at LSN 10 and 20 are not emitted again because the snapshot rows
		// already carry those LSNs; only the later events 11, 12 and 21 follow, as -U, +U and -D
		// in cdc mode.
		assertEquals(Arrays.asList(
				"+I[1, a, 1.50, 2024-01-02T03:04:05, 2024-01-02]", "+I[2, b, 2.00, null, null]",
				"+U[1, a2, null, null, null]", "-D[2, b, null, null, null]", "-U[1, a, null, null, null]"),
				sorted(result.f0));
		// Each returned split holds one past the last LSN read, 12 giving 13 and 21 giving 22, and
		// snapshotCompleted true, so resuming skips the snapshot.
		assertEquals(Arrays.asList(
				"HologresBinlogInputSplit{shardId=0, lsn=13, startTimeInMs=0, snapshotCompleted=true}",
				"HologresBinlogInputSplit{shardId=1, lsn=22, startTimeInMs=0, snapshotCompleted=true}"),
				sorted(result.f1));

		// The new event at LSN 13 on shard 0 is exactly where the returned split resumes.
		execute("INSERT INTO binlog_initial_holobinlog (hg_shard_id, hg_binlog_lsn, hg_binlog_event_type,"
				+ " hg_binlog_timestamp_us, id, name) VALUES (0, 13, 5, 4000, 3, 'c')");
		// Resuming from the returned splits emits only the new insert, with no snapshot rows and
		// no earlier events.
		result = HologresExample.readBinlog(param, result.f1);
		assertEquals(Collections.singletonList("+I[3, c, null, null, null]"), sorted(result.f0));
		// Shard 0 advances to 14; shard 1 read nothing new and is not checked.
		assertEquals("HologresBinlogInputSplit{shardId=0, lsn=14, startTimeInMs=0, snapshotCompleted=true}",
				sorted(result.f1).get(0));
	}

	@Test
	public void splitAddedAfterAnEarlierSnapshotReadsOnlyItsOwnSnapshot() throws Exception {
		createTable("binlog_later_split");
		// cdcmode is off here, and the reader is driven by hand so shard 1 is added only after a
		// first fetch of shard 0.
		HologresBinlogShardSplitReader<RowData> reader = HologresExample.shardSplitReader(param("binlog_later_split"), new HologresExample.ReaderContext());
		reader.handleSplitsChanges(new SplitsAddition<>(
				Collections.singletonList(new HologresBinlogInputSplit("0", -1L, 0L, false))));
		// This first fetch starts shard 0; its records are not examined.
		reader.fetch();
		reader.handleSplitsChanges(new SplitsAddition<>(
				Collections.singletonList(new HologresBinlogInputSplit("1", -1L, 0L, false))));
		// The second fetch returns only shard 1's snapshot: a single record, row 2 at sequence 20,
		// marked as completing the snapshot, and no other split.
		RecordsWithSplitIds<SourceRecord<RowData>> records = reader.fetch();
		assertEquals("1", records.nextSplit());
		SourceRecord<RowData> record = records.nextRecordFromSplit();
		assertEquals(20L, record.getSequence());
		assertTrue(record.asSnapshotRecord().isSnapshotCompleted());
		assertNull(records.nextRecordFromSplit());
		assertNull(records.nextSplit());
		reader.close();
	}

	@Test
	public void upsertSourceFromTimestampLeavesOutUpdateBefore() throws Exception {
		createTable("binlog_timestamp");
		// Start time 2 ms is 2000 microseconds and the snapshot is marked done, so the events at
		// 1000 are skipped; with upsertsource on, the before-update at 2000 is left out while the
		// after-update at 2000 and the delete at 3000 remain.
		Tuple2<List<Row>, List<HologresBinlogInputSplit>> result = HologresExample.readBinlog(
				param("binlog_timestamp", "cdcmode", "true", "upsertsource", "true"), Arrays.asList(
						new HologresBinlogInputSplit("0", -1L, 2L, true), new HologresBinlogInputSplit("1", -1L, 2L, true)));
		assertEquals(Arrays.asList("+U[1, a2, null, null, null]", "-D[2, b, null, null, null]"), sorted(result.f0));
	}

	@Test
	public void missingTopicFailsFetchAfterRetries() throws Exception {
		// No rows are added, and the binlog table is dropped after the reader is built and before
		// the split is added, so the fetch cannot find its topic.
		create("binlog_missing");
		HologresBinlogShardSplitReader<RowData> reader =
				HologresExample.shardSplitReader(param("binlog_missing", "binlogmaxretrytimes", "2", "retrysleepstepms", "10"),
						new HologresExample.ReaderContext());
		execute("DROP TABLE binlog_missing_holobinlog");
		reader.handleSplitsChanges(new SplitsAddition<>(
				Collections.singletonList(new HologresBinlogInputSplit("0", -1L, 0L, true))));
		try {
			reader.fetch();
			fail();
		} catch (IOException e) {
			// The failure reaches the caller as an IOException from fetch whose message mentions
			// the retries.
			assertTrue(e.getMessage().contains("after retries"));
		}
		reader.close();
	}
}
