package shaded.hologres.com.aliyun.datahub.client;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import shaded.hologres.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.hologres.com.aliyun.datahub.client.http.HttpConfig;
import shaded.hologres.com.aliyun.datahub.client.model.GetTopicResult;
import shaded.hologres.com.aliyun.datahub.client.model.RecordEntry;
import shaded.hologres.com.aliyun.datahub.client.model.RecordSchema;
import shaded.hologres.com.aliyun.datahub.client.model.TupleRecordData;
import shaded.hologres.com.aliyun.datahub.clientlibrary.models.Offset;
import shaded.hologres.com.aliyun.datahub.exception.DatahubClientException;

/**
 * Stand-in for the datahub (holohub) binlog client, over JDBC on PostgreSQL. A project is a
 * database; the topic of table t is the table t_holobinlog, with the columns hg_shard_id int,
 * hg_binlog_lsn bigint, hg_binlog_event_type bigint, hg_binlog_timestamp_us bigint, then the
 * columns of t. A record holds every column but hg_shard_id, in table order; timestamp and date
 * values come as long microseconds. A failing SQL call throws DatahubClientException.
 */
public class DatahubClient {
	private static final String SHARD_COLUMN = "hg_shard_id";

	private final DatahubConfig config;
	private final HttpConfig httpConfig;
	private final Map<String, Connection> connections = new HashMap<>();

	DatahubClient(DatahubConfig config, HttpConfig httpConfig) {
		this.config = config;
		this.httpConfig = httpConfig;
	}

	public GetTopicResult getTopic(String projectName, String topicName) {
		try (ResultSet rs = connection(projectName).createStatement()
				.executeQuery("SELECT * FROM " + topicName + " WHERE false")) {
			ResultSetMetaData metaData = rs.getMetaData();
			List<String> fieldNames = new ArrayList<>();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				if (!SHARD_COLUMN.equals(metaData.getColumnName(i))) {
					fieldNames.add(metaData.getColumnName(i));
				}
			}
			return new GetTopicResult(new RecordSchema(fieldNames));
		} catch (SQLException e) {
			throw new DatahubClientException("Cannot get topic " + topicName, e);
		}
	}

	/**
	 * Up to limit records of a shard in LSN order, from the offset on.
	 */
	public List<RecordEntry> getRecords(String projectName, String topicName, String shardId, Offset from, int limit) {
		boolean byTime = from.getSequence() < 0;
		String sql = "SELECT * FROM " + topicName + " WHERE " + SHARD_COLUMN + " = ? AND "
				+ (byTime ? "hg_binlog_timestamp_us" : "hg_binlog_lsn") + " >= ? ORDER BY hg_binlog_lsn LIMIT ?";
		List<RecordEntry> records = new ArrayList<>();
		try (PreparedStatement statement = connection(projectName).prepareStatement(sql)) {
			statement.setInt(1, Integer.parseInt(shardId));
			statement.setLong(2, byTime ? from.getTimestamp() * 1000 : from.getSequence());
			statement.setInt(3, limit);
			ResultSet rs = statement.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			while (rs.next()) {
				List<Object> values = new ArrayList<>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					if (!SHARD_COLUMN.equals(metaData.getColumnName(i))) {
						values.add(value(rs, i, metaData.getColumnTypeName(i)));
					}
				}
				records.add(new RecordEntry(shardId, rs.getLong("hg_binlog_lsn"),
						rs.getLong("hg_binlog_timestamp_us") / 1000, new TupleRecordData(values.toArray())));
			}
			return records;
		} catch (SQLException e) {
			throw new DatahubClientException("Cannot read topic " + topicName + " shard " + shardId, e);
		}
	}

	private static Object value(ResultSet rs, int i, String typeName) throws SQLException {
		Object value = rs.getObject(i);
		if (value == null) {
			return null;
		}
		switch (typeName) {
			case "date":
				return rs.getDate(i).getTime() * 1000;
			case "timestamp":
			case "timestamptz":
				Timestamp timestamp = rs.getTimestamp(i);
				return Math.floorDiv(timestamp.getTime(), 1000) * 1_000_000 + timestamp.getNanos() / 1000;
			default:
				return value;
		}
	}

	private synchronized Connection connection(String projectName) throws SQLException {
		Connection connection = connections.get(projectName);
		if (connection == null || connection.isClosed()) {
			Properties properties = new Properties();
			properties.setProperty("user", config.getAccount().getAccessId());
			properties.setProperty("password", config.getAccount().getAccessKey());
			// The millisecond timeouts are cut to whole seconds, since the PostgreSQL JDBC driver
			// reads connectTimeout and socketTimeout in seconds; any value under 1000, including
			// the 0 that an unset HttpConfig holds, becomes 0, which the driver takes as no
			// timeout at all, so here a short timeout never ends a connect or read.
			properties.setProperty("connectTimeout", String.valueOf(httpConfig.getConnTimeout() / 1000));
			properties.setProperty("socketTimeout", String.valueOf(httpConfig.getReadTimeout() / 1000));
			connection = DriverManager.getConnection(
					"jdbc:postgresql://" + config.getEndpoint() + "/" + projectName, properties);
			connections.put(projectName, connection);
		}
		return connection;
	}
}
