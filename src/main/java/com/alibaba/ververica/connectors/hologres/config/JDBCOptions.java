/*
 * Holds the five connection values of one Hologres table and derives from them the JDBC URL, the
 * binlog endpoint and the binlog table name. Fields are final and set only by the constructor.
 */
package com.alibaba.ververica.connectors.hologres.config;

import com.alibaba.ververica.connectors.hologres.binlog.HoloBinlogUtil;

import java.io.Serializable;

/**
 * Where and as whom a Hologres table is reached over JDBC.
 */
public class JDBCOptions implements Serializable {
	private final String endpoint;
	private final String database;
	private final String table;
	private final String username;
	private final String password;

	public JDBCOptions(String endpoint, String database, String table, String username, String password) {
		this.endpoint = endpoint;
		this.database = database;
		this.table = table;
		this.username = username;
		this.password = password;
	}

	public String getEndpoint() {
		return endpoint;
	}

	/**
	 * The binlog service is served by the instance itself, at its own endpoint.
	 */
	public String getHolohubEndpoint() {
		return endpoint;
	}

	public String getDbUrl() {
		return "jdbc:postgresql://" + endpoint + "/" + database;
	}

	public String getDatabase() {
		return database;
	}

	public String getTable() {
		return table;
	}

	public String getBinlogTableName() {
		// Appends HoloBinlogUtil.BINLOG_TOPIC_SUFFIX to the table name exactly as configured,
		// quotes included.
		return table + HoloBinlogUtil.BINLOG_TOPIC_SUFFIX;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
