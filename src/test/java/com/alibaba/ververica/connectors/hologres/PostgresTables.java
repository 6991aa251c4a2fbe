/*
 * Test helpers for the tests' PostgreSQL database, reached with the example's connection settings.
 * param builds a HologresConnectionParam through the example's own param method, create runs the
 * example's table script under another table name, and execute runs any SQL and returns its result
 * rows as text.
 */
package com.alibaba.ververica.connectors.hologres;

import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.example.HologresExample;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The example's table shape in the tests' PostgreSQL, under other table names.
 */
public final class PostgresTables {
	private PostgresTables() {}

	public static HologresConnectionParam param(String table, String... settings) {
		Properties properties = new Properties();
		// Settings come as key and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last key; "cdcmode", "true" sets cdcmode to true.
		for (int i = 0; i < settings.length; i += 2) {
			properties.setProperty(settings[i], settings[i + 1]);
		}
		return HologresExample.param(table, properties);
	}

	public static void create(String table) throws Exception {
		// Every occurrence of the text orders in the script is replaced, including inside longer
		// names; the binlog tests rely on this to get a table named after theirs with _holobinlog
		// appended.
		execute(new String(Files.readAllBytes(Paths.get("example/orders.sql")), StandardCharsets.UTF_8)
				.replace("orders", table));
	}

	/**
	 * @return each row of the query as its values joined by commas.
	 */
	public static List<String> execute(String sql) throws Exception {
		// Only the URL and account are used here and neither depends on the table, so any table
		// name will do.
		JDBCOptions options = param("none").getJdbcOptions();
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection(options.getDbUrl(), options.getUsername(), options.getPassword())) {
			Statement statement = connection.createStatement();
			// execute returns true only when the first result is a ResultSet; for updates, or
			// scripts whose first statement is not a query, no rows are collected and the list
			// stays empty.
			if (statement.execute(sql)) {
				ResultSet rs = statement.getResultSet();
				while (rs.next()) {
					List<String> values = new ArrayList<>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						// SQL NULL comes back from getString as null, and String.join writes it as
						// the text null, which the assertions expect.
						values.add(rs.getString(i));
					}
					rows.add(String.join(",", values));
				}
			}
		}
		return rows;
	}
}
