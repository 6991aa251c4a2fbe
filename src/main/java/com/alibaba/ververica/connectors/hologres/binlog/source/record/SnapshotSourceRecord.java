/*
 * Snapshot kind of SourceRecord: it pairs the row and sequence with a completion flag, and its
 * exact class is what makes isSnapshotRecord return true.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.record;

/**
 * Snapshot sourceRecord.
 *
 * @param <T> recordType
 */
public class SnapshotSourceRecord<T> extends SourceRecord<T> {

	/**
	 * Fixed at construction and only read back through isSnapshotCompleted and toString.
	 */
	private final boolean snapshotCompleted;

	public SnapshotSourceRecord(T rowData, long sequence, boolean snapshotCompleted) {
		super(rowData, sequence);
		this.snapshotCompleted = snapshotCompleted;
	}

	public boolean isSnapshotCompleted() {
		return snapshotCompleted;
	}

	@Override
	public String toString() {
		return "SourceRecord{" +
			"rowData=" + getRowData() +
			", sequence=" + getSequence() +
			", snapshotCompleted=" + snapshotCompleted +
			'}';
	}
}
