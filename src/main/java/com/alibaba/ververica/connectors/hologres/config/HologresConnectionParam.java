/*
 * Reads a Hologres table's connection and binlog settings from Flink options once, in the
 * constructor, into final fields. The five connection strings are grouped into a JDBCOptions,
 * which the endpoint, database and table getters delegate to, while the other options are copied
 * as plain values. Both this class and JDBCOptions are Serializable, so an instance can be held by
 * the Serializable readers and writers that take it.
 */
package com.alibaba.ververica.connectors.hologres.config;

import java.io.Serializable;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;

import static org.apache.flink.configuration.ConfigOptions.key;

/**
 * Settings of one Hologres table, read from plain Flink options.
 */
public class HologresConnectionParam implements Serializable {
	/**
	 * The five connection options have no default, so config.get yields null for any left unset
	 * and that null is stored as is.
	 */
	public static final ConfigOption<String> ENDPOINT = key("endpoint").stringType().noDefaultValue();
	public static final ConfigOption<String> DATABASE = key("dbname").stringType().noDefaultValue();
	public static final ConfigOption<String> TABLE = key("tablename").stringType().noDefaultValue();
	public static final ConfigOption<String> USERNAME = key("username").stringType().noDefaultValue();
	public static final ConfigOption<String> PASSWORD = key("password").stringType().noDefaultValue();
	/**
	 * Both flags default to false; the binlog tests turn them on by setting the keys to the text
	 * true.
	 */
	public static final ConfigOption<Boolean> CDC_MODE = key("cdcmode").booleanType().defaultValue(false);
	public static final ConfigOption<Boolean> UPSERT_SOURCE = key("upsertsource").booleanType().defaultValue(false);
	/**
	 * Rows per read, 1024 by default; HologresBulkReader also uses it as its JDBC fetch size.
	 */
	public static final ConfigOption<Integer> BINLOG_BATCH_READ_SIZE =
			key("binlogbatchreadsize").intType().defaultValue(1024);
	/**
	 * The missing-topic test sets binlogmaxretrytimes to 2 and retrysleepstepms to 10 so that its
	 * failing fetch ends quickly.
	 */
	public static final ConfigOption<Integer> BINLOG_MAX_RETRY_TIMES =
			key("binlogmaxretrytimes").intType().defaultValue(60);
	/**
	 * Milliseconds; the default 300000 is five minutes.
	 */
	public static final ConfigOption<Integer> BINLOG_REQUEST_TIMEOUT_MS =
			key("binlogrequesttimeoutms").intType().defaultValue(300000);
	public static final ConfigOption<Integer> SQL_RETRY_INTERVAL_MS =
			key("retrysleepstepms").intType().defaultValue(1000);

	private final JDBCOptions jdbcOptions;
	private final boolean cdcMode;
	private final boolean upsertSource;
	private final int binlogBatchReadSize;
	private final int binlogMaxRetryTimes;
	private final int binlogRequestTimeoutMs;
	private final int sqlRetryInterval;

	/**
	 * Every option is read exactly once here, so later changes to the config object are not seen
	 * by this instance.
	 */
	public HologresConnectionParam(ReadableConfig config) {
		this.jdbcOptions = new JDBCOptions(config.get(ENDPOINT), config.get(DATABASE), config.get(TABLE),
				config.get(USERNAME), config.get(PASSWORD));
		this.cdcMode = config.get(CDC_MODE);
		this.upsertSource = config.get(UPSERT_SOURCE);
		this.binlogBatchReadSize = config.get(BINLOG_BATCH_READ_SIZE);
		this.binlogMaxRetryTimes = config.get(BINLOG_MAX_RETRY_TIMES);
		this.binlogRequestTimeoutMs = config.get(BINLOG_REQUEST_TIMEOUT_MS);
		this.sqlRetryInterval = config.get(SQL_RETRY_INTERVAL_MS);
	}

	public JDBCOptions getJdbcOptions() {
		return jdbcOptions;
	}

	public String getEndpoint() {
		return jdbcOptions.getEndpoint();
	}

	public String getDatabase() {
		return jdbcOptions.getDatabase();
	}

	public String getTable() {
		return jdbcOptions.getTable();
	}

	public boolean isCdcMode() {
		return cdcMode;
	}

	public boolean isUpsertSource() {
		return upsertSource;
	}

	public int getBinlogBatchReadSize() {
		return binlogBatchReadSize;
	}

	public int getBinlogMaxRetryTimes() {
		return binlogMaxRetryTimes;
	}

	public int getBinlogRequestTimeoutMs() {
		return binlogRequestTimeoutMs;
	}

	public int getSqlRetryInterval() {
		return sqlRetryInterval;
	}
}
