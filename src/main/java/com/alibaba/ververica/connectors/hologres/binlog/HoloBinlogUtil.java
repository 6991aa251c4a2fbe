/*
 * Holds shared constants and parsers for reading Hologres binlog. These include the numeric event
 * type codes, the names of the metadata columns every binlog record carries, a startup mode
 * parser, and a parser for cursor strings. The event type constants are used both by the enum here
 * and by the converter's switch on the event type column, so changing a value affects both.
 */
package com.alibaba.ververica.connectors.hologres.binlog;

import java.util.Arrays;
import java.util.List;

import org.apache.flink.table.api.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util for holo binlog ddl and sdk.
 */
public final class HoloBinlogUtil {
	/**
	 * These codes are compared against the event type column's value after it is narrowed to int.
	 * The switch cases that use them need them to stay compile-time constants.
	 */
	public static final int BINLOG_EVENT_INSERT_VALUE = 5;
	public static final int BINLOG_EVENT_DELETE_VALUE = 2;
	public static final int BINLOG_EVENT_BEFORE_UPDATE_VALUE = 3;
	public static final int BINLOG_EVENT_AFTER_UPDATE_VALUE = 7;

	public static final String BINLOG_TOPIC_SUFFIX = "_holobinlog";

	public static final String BINLOG_LSN_COLUMN_NAME = "hg_binlog_lsn";
	public static final String BINLOG_EVENT_TYPE_COLUMN_NAME = "hg_binlog_event_type";
	public static final String BINLOG_TIMESTAMP_COLUMN_NAME = "hg_binlog_timestamp_us";

	/**
	 * Arrays.asList gives a fixed-size list: elements can be replaced, but add or remove throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> BINLOG_METADATA_COLUMNS = Arrays.asList(
		BINLOG_LSN_COLUMN_NAME, BINLOG_EVENT_TYPE_COLUMN_NAME, BINLOG_TIMESTAMP_COLUMN_NAME);

	private static final Logger LOG = LoggerFactory.getLogger(HoloBinlogUtil.class);

	private HoloBinlogUtil() {}

	/**
	 * Event type of a holo binlog record.
	 */
	public enum BinlogEventType {
		BINLOG_EVENTTYPE_INSERT,
		BINLOG_EVENTTYPE_DELETE,
		BINLOG_EVENTTYPE_BEFORE_UPDATE,
		BINLOG_EVENTTYPE_AFTER_UPDATE;

		/**
		 * The inverse of the code constants. Any value outside the four codes throws a
		 * RuntimeException instead of returning null.
		 */
		public static BinlogEventType createFromValue(int val) {
			switch (val) {
				case BINLOG_EVENT_DELETE_VALUE:
					return BinlogEventType.BINLOG_EVENTTYPE_DELETE;
				case BINLOG_EVENT_BEFORE_UPDATE_VALUE:
					return BinlogEventType.BINLOG_EVENTTYPE_BEFORE_UPDATE;
				case BINLOG_EVENT_INSERT_VALUE:
					return BinlogEventType.BINLOG_EVENTTYPE_INSERT;
				case BINLOG_EVENT_AFTER_UPDATE_VALUE:
					return BinlogEventType.BINLOG_EVENTTYPE_AFTER_UPDATE;
				default:
					throw new RuntimeException("Invalid value for BinlogEventType: " + val);
			}
		}
	}

	/**
	 * Matching ignores case, so "EarliestOffset" gives EARLIEST_OFFSET. An unknown text such as
	 * "latest" throws ValidationException, and a null argument throws NullPointerException.
	 */
	public static StartupMode getStartupMode(String startupMode) {
		final String mode = startupMode.toLowerCase();
		switch (mode) {
			case "timestamp":
				return StartupMode.TIMESTAMP;
			case "initial":
				return StartupMode.INITIAL;
			case "earliestoffset":
				return StartupMode.EARLIEST_OFFSET;
			default:
				throw new ValidationException("Could not recognize startup mode " + mode);
		}
	}

	/**
	 * Parsed form of a holo binlog cursor string.
	 */
	public static class BinlogCursor {
		/**
		 * All fields are set only by the constructor, and only getters read them.
		 */
		private int version;
		private int tableId;
		private long tableVersion;
		private int shardId;
		private long lsn;

		public BinlogCursor(int ver, int id, long tableVer, int shard, long lsn) {
			this.version = ver;
			this.tableId = id;
			this.tableVersion = tableVer;
			this.shardId = shard;
			this.lsn = lsn;
		}

		/**
		 * Version 0 requires exactly five dash-separated numbers. For example, "0-12-3-1-456"
		 * gives tableId 12, tableVersion 3, shardId 1 and lsn 456. Any non-zero version is
		 * rejected. Non-numeric parts, including an empty string, raise NumberFormatException,
		 * which is rethrown as a RuntimeException without its cause.
		 */
		public static BinlogCursor parseFromCursorStr(String cursorStr) {
			try {
				String[] strs = cursorStr.split("-");
				int ver = Integer.parseInt(strs[0]);
				if (ver == 0) {
					if (strs.length != 5) {
						throw new RuntimeException("Invalid binlog cursor for version 0: " + cursorStr);
					}
					return new BinlogCursor(ver, Integer.parseInt(strs[1]), Long.parseLong(strs[2]),
							Integer.parseInt(strs[3]), Long.parseLong(strs[4]));
				} else {
					throw new RuntimeException("Invalid binlog cursor version: " + cursorStr);
				}
			} catch (NumberFormatException e) {
				throw new RuntimeException("Invalid binlog cursor: " + cursorStr);
			}
		}

		public int getVersion() {
			return version;
		}

		public int getTableId() {
			return tableId;
		}

		public long getTableVersion() {
			return tableVersion;
		}

		public int getShardId() {
			return shardId;
		}

		public long getLsn() {
			return lsn;
		}
	}
}
