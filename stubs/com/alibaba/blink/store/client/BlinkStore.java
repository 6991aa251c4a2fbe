package com.alibaba.blink.store.client;

import com.alibaba.blink.store.core.configuration.Configuration;
import com.alibaba.blink.store.core.rpc.RpcException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Hologres RPC client: one JDBC connection to a database of the PostgreSQL
 * server that plays the instance, and a daemon thread that runs the asynchronous calls.
 */
public class BlinkStore {
	final Connection connection;
	final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "blink-store");
		thread.setDaemon(true);
		return thread;
	});

	private BlinkStore(Connection connection) {
		this.connection = connection;
	}

	public static BlinkStore get(Configuration conf, String database) throws RpcException {
		Properties properties = new Properties();
		properties.setProperty("user", conf.get("username"));
		properties.setProperty("password", conf.get("password"));
		properties.setProperty("ApplicationName", conf.get("client.name"));
		try {
			return new BlinkStore(DriverManager.getConnection(
					"jdbc:postgresql://" + conf.get("endpoint") + "/" + database, properties));
		} catch (SQLException e) {
			throw new RpcException(RpcException.SQL_ERROR, "Cannot connect to " + conf.get("endpoint"), e);
		}
	}

	public Table getTable(String tableName) throws RpcException {
		return new Table(this, tableName);
	}

	public void close() {
		executor.shutdown();
		try {
			connection.close();
		} catch (SQLException e) {
			// closing anyway
		}
	}
}
