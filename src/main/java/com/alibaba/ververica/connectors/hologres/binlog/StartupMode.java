package com.alibaba.ververica.connectors.hologres.binlog;

/**
 * Where a binlog source starts reading.
 */
public enum StartupMode {
	/** Snapshot of the table first, then its binlog after the snapshot. */
	INITIAL,
	/** The binlog from its start. */
	EARLIEST_OFFSET,
	/** The binlog from a point in time. */
	TIMESTAMP
}
