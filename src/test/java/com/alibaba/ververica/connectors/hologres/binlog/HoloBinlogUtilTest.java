/*
 * Checks HoloBinlogUtil's parsing: startup modes are matched regardless of letter case but not of
 * punctuation, binlog cursors are five dash-separated numbers beginning with version 0, and event
 * types are looked up from their numeric values.
 */
package com.alibaba.ververica.connectors.hologres.binlog;

import org.apache.flink.table.api.ValidationException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Startup modes, binlog cursors and event types of {@link HoloBinlogUtil}, good and rejected.
 */
public class HoloBinlogUtilTest {

	@Test
	public void parsesModesCursorsAndEventTypes() {
		assertEquals(StartupMode.INITIAL, HoloBinlogUtil.getStartupMode("Initial"));
		// EARLIESTOFFSET maps to EARLIEST_OFFSET, so the underscore is not part of the accepted
		// text.
		assertEquals(StartupMode.EARLIEST_OFFSET, HoloBinlogUtil.getStartupMode("EARLIESTOFFSET"));
		assertEquals(StartupMode.TIMESTAMP, HoloBinlogUtil.getStartupMode("timestamp"));
		try {
			// A dash is not ignored; the message shows the input lowercased, so it is lowercased
			// before matching.
			HoloBinlogUtil.getStartupMode("Earliest-Offset");
			fail();
		} catch (ValidationException e) {
			assertEquals("Could not recognize startup mode earliest-offset", e.getMessage());
		}

		// The five fields are, in order, version, table id, table version, shard id and LSN.
		HoloBinlogUtil.BinlogCursor cursor = HoloBinlogUtil.BinlogCursor.parseFromCursorStr("0-12-3-1-456");
		assertEquals("0 12 3 1 456", cursor.getVersion() + " " + cursor.getTableId() + " " + cursor.getTableVersion()
				+ " " + cursor.getShardId() + " " + cursor.getLsn());
		// Each bad cursor fails a different check: four fields fail the version-0 check, version 1
		// fails the version check, and a non-number or the empty string gets the general message.
		for (String bad : new String[] {"0-12-3-1", "1-12-3-1-456", "0-x-3-1-456", ""}) {
			try {
				HoloBinlogUtil.BinlogCursor.parseFromCursorStr(bad);
				fail(bad);
			} catch (RuntimeException e) {
				assertEquals(bad.startsWith("1") ? "Invalid binlog cursor version: " + bad
						: bad.equals("0-12-3-1") ? "Invalid binlog cursor for version 0: " + bad
						: "Invalid binlog cursor: " + bad, e.getMessage());
			}
		}

		// Values 5, 2, 3 and 7 map to insert, delete, before-update and after-update; 4 is
		// rejected.
		assertEquals(HoloBinlogUtil.BinlogEventType.BINLOG_EVENTTYPE_INSERT, HoloBinlogUtil.BinlogEventType.createFromValue(5));
		assertEquals(HoloBinlogUtil.BinlogEventType.BINLOG_EVENTTYPE_DELETE, HoloBinlogUtil.BinlogEventType.createFromValue(2));
		assertEquals(HoloBinlogUtil.BinlogEventType.BINLOG_EVENTTYPE_BEFORE_UPDATE, HoloBinlogUtil.BinlogEventType.createFromValue(3));
		assertEquals(HoloBinlogUtil.BinlogEventType.BINLOG_EVENTTYPE_AFTER_UPDATE, HoloBinlogUtil.BinlogEventType.createFromValue(7));
		try {
			HoloBinlogUtil.BinlogEventType.createFromValue(4);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid value for BinlogEventType: 4", e.getMessage());
		}
	}
}
