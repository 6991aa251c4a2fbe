/*
 * Reads a snapshot of a Hologres table over plain JDBC, limited to a set of shards. open builds
 * the value converters and runs one SELECT over the given columns filtered by hg_shard_id, keeping
 * its ResultSet open. nextRecord turns one result row at a time into a GenericRowData, optionally
 * paired with the row's hg_shard_id and hg_binlog_lsn, and close closes the connection. Calls must
 * go open, then nextRecord until it returns null, then close.
 */
package com.alibaba.ververica.connectors.hologres.source.scan.bulkread;

import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.util.DataFormatConverters;
import org.apache.flink.table.types.DataType;

/**
 * Reads a snapshot of the given shards of a Hologres table over JDBC.
 */
public class HologresBulkReader implements Serializable {
	private final JDBCOptions jdbcOptions;
	private final String[] fieldNames;
	private final DataType[] fieldTypes;
	/**
	 * Shard ids are held as strings and parsed with Integer.valueOf in open, so each must be a
	 * decimal int or open throws NumberFormatException.
	 */
	private final String[] shardIds;
	/**
	 * Whether each row comes with its shard id and sequence (hg_binlog_lsn).
	 */
	private final boolean withShardAndSequence;
	/**
	 * Taken from the binlog batch read size option, 1024 rows by default.
	 */
	private final int fetchSize;

	private transient Connection connection;
	private transient ResultSet resultSet;
	/**
	 * One converter per field type, turning the Java class JDBC returns into Flink's internal
	 * form; index i matches fieldNames[i].
	 */
	private transient DataFormatConverters.DataFormatConverter[] converters;

	public HologresBulkReader(
			HologresConnectionParam connectionParam,
			JDBCOptions jdbcOptions,
			String[] fieldNames,
			DataType[] fieldTypes,
			String[] shardIds,
			boolean withShardAndSequence) {
		this.jdbcOptions = jdbcOptions;
		this.fieldNames = fieldNames;
		this.fieldTypes = fieldTypes;
		this.shardIds = shardIds;
		this.withShardAndSequence = withShardAndSequence;
		this.fetchSize = connectionParam.getBinlogBatchReadSize();
	}

	public void open() throws IOException {
		converters = Arrays.stream(fieldTypes)
				.map(DataFormatConverters::getConverterForDataType)
				.toArray(DataFormatConverters.DataFormatConverter[]::new);
		// Field names are wrapped in double quotes and the two system columns follow the fields,
		// so they become result columns fieldNames.length + 1 and + 2; fields id and name with
		// shard and sequence give "id", "name", hg_shard_id, hg_binlog_lsn.
		String columns = Arrays.stream(fieldNames).map(name -> "\"" + name + "\"").collect(Collectors.joining(", "))
				+ (withShardAndSequence ? ", hg_shard_id, hg_binlog_lsn" : "");
		try {
			connection = DriverManager.getConnection(
					jdbcOptions.getDbUrl(), jdbcOptions.getUsername(), jdbcOptions.getPassword());
			// Rows are fetched in batches only inside a transaction.
			connection.setAutoCommit(false);
			PreparedStatement statement = connection.prepareStatement(
					"SELECT " + columns + " FROM " + jdbcOptions.getTable() + " WHERE hg_shard_id = ANY(?)");
			statement.setFetchSize(fetchSize);
			// All shard ids are sent as one int4 array bound to ANY(?), so the statement text does
			// not depend on how many shards there are; shardIds "0" and "1" match rows of shard 0
			// or shard 1.
			statement.setArray(1, connection.createArrayOf("int4", Arrays.stream(shardIds).map(Integer::valueOf).toArray()));
			// The statement stays open; its ResultSet is consumed by nextRecord and released when
			// close closes the connection.
			resultSet = statement.executeQuery();
		} catch (SQLException e) {
			throw new IOException("Cannot read the snapshot of Hologres table " + jdbcOptions.getTable(), e);
		}
	}

	/**
	 * @return the next row with its shard id and sequence, or null once all are read.
	 */
	@SuppressWarnings("unchecked")
	public Tuple3<RowData, Long, Long> nextRecord() throws IOException {
		try {
			// The end of the result is signalled by returning null, not by an exception.
			if (!resultSet.next()) {
				return null;
			}
			GenericRowData row = new GenericRowData(fieldNames.length);
			for (int i = 0; i < fieldNames.length; i++) {
				// JDBC columns count from 1, so field i is column i + 1; getObject asks for the
				// type's conversion class and the converter turns that value into the internal
				// one, such as a String into StringData.
				row.setField(i, converters[i].toInternal(resultSet.getObject(i + 1, fieldTypes[i].getConversionClass())));
			}
			// Without shard and sequence the tuple's second and third fields are null, so callers
			// must check withShardAndSequence before unboxing them.
			return withShardAndSequence
					? Tuple3.of(row, resultSet.getLong(fieldNames.length + 1), resultSet.getLong(fieldNames.length + 2))
					: Tuple3.of(row, null, null);
		} catch (SQLException e) {
			throw new IOException("Cannot read the snapshot of Hologres table " + jdbcOptions.getTable(), e);
		}
	}

	public void close() throws IOException {
		try {
			// The connection is null when open was never called or getConnection failed; the
			// ResultSet is not closed separately.
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
}
