/*
 * Fetches the column names, JDBC type codes and type names of a table with a zero-row query, and
 * keeps them in two maps keyed by column name.
 */
package com.alibaba.ververica.connectors.hologres.api;

import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The columns of a Hologres table: JDBC type code and type name of each.
 */
public class HologresTableSchema implements Serializable {
	private final Map<String, Integer> columnTypes = new HashMap<>();
	private final Map<String, String> columnTypeNames = new HashMap<>();

	/**
	 * Reads the columns of the table once over JDBC.
	 */
	public static HologresTableSchema get(JDBCOptions options) throws SQLException {
		HologresTableSchema schema = new HologresTableSchema();
		// The connection closes once the metadata is copied. WHERE false makes the query return
		// metadata and no rows.
		try (Connection conn = DriverManager.getConnection(options.getDbUrl(), options.getUsername(), options.getPassword())) {
			ResultSetMetaData metaData = conn.createStatement()
					.executeQuery("SELECT * FROM " + options.getTable() + " WHERE false").getMetaData();
			// JDBC columns count from 1. A repeated column name keeps the last column's values.
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				schema.columnTypes.put(metaData.getColumnName(i), metaData.getColumnType(i));
				schema.columnTypeNames.put(metaData.getColumnName(i), metaData.getColumnTypeName(i));
			}
		}
		return schema;
	}

	public int getColumnType(String columnName) {
		// An unknown column throws here, while getColumnTypeName returns null for it. This is why
		// HologresRowDataConverter's constructor rejects fields the table lacks through this call.
		if (!columnTypes.containsKey(columnName)) {
			throw new IllegalArgumentException("Column " + columnName + " is not in the Hologres table.");
		}
		return columnTypes.get(columnName);
	}

	public String getColumnTypeName(String columnName) {
		return columnTypeNames.get(columnName);
	}
}
