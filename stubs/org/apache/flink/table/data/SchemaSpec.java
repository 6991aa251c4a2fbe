package org.apache.flink.table.data;

import java.util.List;

/**
 * Stand-in for a Flink distribution's schema evolution class (not in Apache Flink): the columns
 * of one schema version of a table.
 */
public class SchemaSpec {
	private final List<String> columnNames;

	public SchemaSpec(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}
}
