package com.alibaba.blink.store.client;

import com.alibaba.blink.store.core.rpc.RpcException;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Stand-in for the Hologres RPC client's table, over JDBC on the PostgreSQL table of that name.
 * The table id is the table's oid; a call fails with code 112 once the table has another oid.
 */
public class Table {
	private static final String COLUMNS_SQL = "SELECT c.oid, a.attname, t.typname, coalesce(a.attnum = ANY(i.indkey), false)"
			+ " FROM pg_class c JOIN pg_attribute a ON a.attrelid = c.oid JOIN pg_type t ON t.oid = a.atttypid"
			+ " LEFT JOIN pg_index i ON i.indrelid = c.oid AND i.indisprimary"
			+ " WHERE c.oid = to_regclass(?) AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";

	private final BlinkStore store;
	private final String tableName;
	private long tableId;
	private final Map<String, String> columnTypes = new HashMap<>();
	private final List<String> keys = new ArrayList<>();

	Table(BlinkStore store, String tableName) throws RpcException {
		this.store = store;
		this.tableName = tableName;
		try (PreparedStatement statement = store.connection.prepareStatement(COLUMNS_SQL)) {
			statement.setString(1, tableName);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				tableId = rs.getLong(1);
				columnTypes.put(rs.getString(2), rs.getString(3));
				if (rs.getBoolean(4)) {
					keys.add(rs.getString(2));
				}
			}
		} catch (SQLException e) {
			throw new RpcException(RpcException.SQL_ERROR, "Cannot get table " + tableName, e);
		}
		if (columnTypes.isEmpty()) {
			throw new RpcException(RpcException.SQL_ERROR, "Table " + tableName + " does not exist", null);
		}
	}

	public long getTableId() {
		return tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public PkCellsBuilder newPkCellsBuilder() {
		return new PkCellsBuilder();
	}

	/**
	 * Completes with null when no row has the key.
	 */
	public CompletableFuture<RowCells> asyncGet(PkCells pkCells, QueryOptions queryOptions) {
		CompletableFuture<RowCells> future = new CompletableFuture<>();
		store.executor.execute(() -> {
			try {
				future.complete(get(pkCells, queryOptions.getColumns()));
			} catch (RpcException e) {
				future.completeExceptionally(e);
			}
		});
		return future;
	}

	public WriteRequestPackager createWriteRequestPackager(List<String> columns, WriteOptions options) {
		return new WriteRequestPackager(this, columns);
	}

	private RowCells get(PkCells pkCells, List<String> columns) throws RpcException {
		String sql = "SELECT " + quote(columns, "%s") + " FROM " + tableName + " WHERE "
				+ pkCells.getCells().keySet().stream().map(key -> "\"" + key + "\" = ?").collect(Collectors.joining(" AND "));
		try (PreparedStatement check = store.connection.prepareStatement("SELECT to_regclass(?)::oid");
				PreparedStatement statement = store.connection.prepareStatement(sql)) {
			check.setString(1, tableName);
			ResultSet oid = check.executeQuery();
			if (!oid.next() || oid.getLong(1) != tableId) {
				throw new RpcException(RpcException.TABLE_ID_INVALID, "Table id " + tableId + " of " + tableName + " is not valid", null);
			}
			int index = 1;
			for (Map.Entry<String, Cell> key : pkCells.getCells().entrySet()) {
				statement.setObject(index++, toJdbc(columnTypes.get(key.getKey()), key.getValue().getValue()));
			}
			ResultSet rs = statement.executeQuery();
			if (!rs.next()) {
				return null;
			}
			List<Cell> cells = new ArrayList<>();
			for (int i = 0; i < columns.size(); i++) {
				cells.add(new Cell(fromJdbc(rs, i + 1, columnTypes.get(columns.get(i)))));
			}
			return new RowCells(cells);
		} catch (SQLException e) {
			throw new RpcException(RpcException.SQL_ERROR, "Cannot get from " + tableName, e);
		}
	}

	void upsert(List<String> columns, List<List<Cell>> rows) throws RpcException {
		List<String> updates = columns.stream().filter(column -> !keys.contains(column)).collect(Collectors.toList());
		String sql = "INSERT INTO " + tableName + " (" + quote(columns, "%s") + ") VALUES ("
				+ columns.stream().map(column -> "?").collect(Collectors.joining(", ")) + ")"
				+ (keys.isEmpty() ? "" : " ON CONFLICT (" + quote(keys, "%s") + ") DO "
				+ (updates.isEmpty() ? "NOTHING" : "UPDATE SET " + quote(updates, "%1$s = EXCLUDED.%1$s")));
		try (PreparedStatement statement = store.connection.prepareStatement(sql)) {
			for (List<Cell> row : rows) {
				for (int i = 0; i < columns.size(); i++) {
					statement.setObject(i + 1, toJdbc(columnTypes.get(columns.get(i)), row.get(i).getValue()));
				}
				statement.addBatch();
			}
			statement.executeBatch();
		} catch (SQLException e) {
			throw new RpcException(RpcException.SQL_ERROR, "Cannot write to " + tableName, e);
		}
	}

	private static String quote(List<String> columns, String format) {
		return columns.stream().map(column -> String.format(format, "\"" + column + "\"")).collect(Collectors.joining(", "));
	}

	private static Object toJdbc(String typeName, Object value) {
		if (value == null) {
			return null;
		}
		switch (typeName) {
			case "date":
				return LocalDate.ofEpochDay(((Number) value).longValue());
			case "timestamp":
				long micros = (Long) value;
				return LocalDateTime.ofEpochSecond(Math.floorDiv(micros, 1_000_000L),
						(int) Math.floorMod(micros, 1_000_000L) * 1000, ZoneOffset.UTC);
			case "timestamptz":
				return new Timestamp((Long) value);
			default:
				return value;
		}
	}

	private static Object fromJdbc(ResultSet rs, int i, String typeName) throws SQLException {
		Object value = rs.getObject(i);
		if (value == null) {
			return null;
		}
		switch (typeName) {
			case "date":
				return (int) rs.getObject(i, LocalDate.class).toEpochDay();
			case "timestamp":
				LocalDateTime timestamp = rs.getObject(i, LocalDateTime.class);
				return timestamp.toEpochSecond(ZoneOffset.UTC) * 1_000_000L + timestamp.getNano() / 1000;
			case "timestamptz":
				return rs.getTimestamp(i).getTime();
			default:
				return value instanceof Array
						? Arrays.stream((Object[]) ((Array) value).getArray()).map(Cell::new).collect(Collectors.toList())
						: value;
		}
	}

	/**
	 * Builds the key of a lookup, column by column.
	 */
	public static class PkCellsBuilder {
		private final Map<String, Cell> cells = new LinkedHashMap<>();

		public void add(String column, Cell cell) {
			cells.put(column, cell);
		}

		public PkCells build() {
			return new PkCells(cells);
		}
	}
}
