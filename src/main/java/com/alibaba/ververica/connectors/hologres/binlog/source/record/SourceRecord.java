/*
 * Common base for source records, holding a row payload and a sequence; callers test the concrete
 * kind and then downcast through the as methods.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.record;

/**
 * Source Record.
 *
 * @param <T> recordType.
 */
public abstract class SourceRecord<T> {

	private final T rowData;
	private final long sequence;

	/**
	 * Compares exact classes, so a further subclass of SnapshotSourceRecord would answer false
	 * here.
	 */
	public final boolean isSnapshotRecord() {
		return this.getClass() == SnapshotSourceRecord.class;
	}

	public final boolean isBinlogRecord() {
		return this.getClass() == BinlogSourceRecord.class;
	}

	/**
	 * Unchecked cast: check isSnapshotRecord first, or a ClassCastException follows.
	 */
	public final SnapshotSourceRecord<T> asSnapshotRecord() {
		return (SnapshotSourceRecord<T>) this;
	}

	public final BinlogSourceRecord<T> asBinlogRecord() {
		return (BinlogSourceRecord<T>) this;
	}

	public SourceRecord(T rowData, long sequence) {
		this.rowData = rowData;
		this.sequence = sequence;
	}

	public T getRowData() {
		return rowData;
	}

	public long getSequence() {
		return sequence;
	}
}
