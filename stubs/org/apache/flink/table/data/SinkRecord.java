package org.apache.flink.table.data;

import org.apache.flink.table.catalog.ObjectPath;

/**
 * Stand-in for a Flink distribution's schema evolution class (not in Apache Flink): a row of one
 * table at one schema version, holding the columns of that version in their order.
 */
public class SinkRecord {
	private final ObjectPath tablePath;
	private final int schemaId;
	private final RowData row;

	public SinkRecord(ObjectPath tablePath, int schemaId, RowData row) {
		this.tablePath = tablePath;
		this.schemaId = schemaId;
		this.row = row;
	}

	public ObjectPath getTablePath() {
		return tablePath;
	}

	public int getSchemaId() {
		return schemaId;
	}

	public RowData getRow() {
		return row;
	}
}
