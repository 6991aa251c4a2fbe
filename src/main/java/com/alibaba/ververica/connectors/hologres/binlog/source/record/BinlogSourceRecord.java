/*
 * Binlog kind of SourceRecord: it adds a timestamp to the row and sequence, and its exact class is
 * what makes isBinlogRecord return true.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.record;

/**
 * Source Record.
 *
 * @param <T> recordType
 */
public class BinlogSourceRecord<T> extends SourceRecord<T> {

	private final long timestamp;

	public BinlogSourceRecord(T rowData, long sequence, long timestamp) {
		super(rowData, sequence);
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "SourceRecord{" +
			"rowData=" + getRowData() +
			", sequence=" + getSequence() +
			", timestamp=" + timestamp +
			'}';
	}
}
